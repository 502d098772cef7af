/*
 * Holds an interval from start to end; its length is end minus start, negative when end comes
 * first.
 */
package com.zalbenor.airhero.geometry;

public class Span {
  private double start;
  private double end;
  
  public Span(double start, double end) {
    this.start = start;
    this.end = end;
  }

  public double getEnd() {
    return end;
  }

  public double getStart() {
    return start;
  }
  
  public double getLength() {
    return end - start;
  }
}
