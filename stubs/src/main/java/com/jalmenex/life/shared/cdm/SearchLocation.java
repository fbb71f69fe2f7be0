// Stand-in for the platform's API: shared data model search location (point and radius).
package com.jalmenex.life.shared.cdm;

public class SearchLocation {
    private Coordinate coordinate;
    private Integer radius;

    public Coordinate getCoordinate() { return coordinate; }
    public void setCoordinate(Coordinate coordinate) { this.coordinate = coordinate; }
    public Integer getRadius() { return radius; }
    public void setRadius(Integer radius) { this.radius = radius; }
}
