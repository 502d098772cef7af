/*
 * Wraps a single double that callers read through getValue.
 */
package com.zalbenor.airhero.geometry;

public class Measure {
  private double value;

  public double getValue() {
    return value;
  }
}
