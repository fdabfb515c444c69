// Stand-in for the Face service SDK's FeatureCoordinate contract: a landmark point in pixels.
package com.microsoft.projectoxford.face.contract;

public class FeatureCoordinate {
    public double x;

    public double y;
}
