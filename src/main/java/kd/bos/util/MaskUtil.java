package kd.bos.util;

/**
 * 脱敏工具
 */
public final class MaskUtil {

    private MaskUtil() {
    }

    /**
     * Keeps the first reserve characters and turns each later one into '*'.
     */
    public static String maskString(String str, int reserve) {
        if (str == null || str.length() <= reserve) {
            return str;
        }
        StringBuilder sb = new StringBuilder(str.length());
        sb.append(str, 0, Math.max(reserve, 0));
        while (sb.length() < str.length()) {
            sb.append('*');
        }
        return sb.toString();
    }

    /**
     * JSON text keeps its keys and structure and each string value is masked; other text is masked
     * as a whole.
     */
    public static String maskJsonString(String str, int reserve) {
        String trimmed = str == null ? "" : str.trim();
        if (!(trimmed.startsWith("{") && trimmed.endsWith("}")) && !(trimmed.startsWith("[") && trimmed.endsWith("]"))) {
            return maskString(str, reserve);
        }
        StringBuilder sb = new StringBuilder(str.length());
        int i = 0;
        while (i < str.length()) {
            char c = str.charAt(i);
            if (c != '"') {
                sb.append(c);
                i++;
                continue;
            }
            int end = i + 1;
            while (end < str.length() && str.charAt(end) != '"') {
                end += str.charAt(end) == '\\' ? 2 : 1;
            }
            end = Math.min(end, str.length());
            int next = end + 1;
            while (next < str.length() && Character.isWhitespace(str.charAt(next))) {
                next++;
            }
            // A string followed by ':' is a key and stays as it is.
            String content = str.substring(i + 1, end);
            boolean isKey = next < str.length() && str.charAt(next) == ':';
            sb.append('"').append(isKey ? content : maskString(content, reserve));
            if (end < str.length()) {
                sb.append('"');
            }
            i = end + 1;
        }
        return sb.toString();
    }
}
