package com.zalbenor.airhero.geometry;

public class Measure {
  // Always fails with a NullPointerException.
  public double getValue() {
    // Throwing null raises a NullPointerException, so no value is ever returned.
    throw null;
  }
}
