/*
 * Dropwizard meter type that MetricSystem.meter creates and casts to.
 */
package kd.bos.metric;

public class Meter extends com.codahale.metrics.Meter {
}
