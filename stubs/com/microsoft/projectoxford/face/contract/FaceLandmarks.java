// Stand-in for the Face service SDK's FaceLandmarks contract: the points FaceRotateView reads.
package com.microsoft.projectoxford.face.contract;

/**
 * Holds 14 of the SDK's 27 landmarks; pupil, nose and eyebrow points are left out.
 */
public class FaceLandmarks {
    public FeatureCoordinate mouthLeft;
    public FeatureCoordinate mouthRight;
    public FeatureCoordinate eyeLeftOuter;
    public FeatureCoordinate eyeLeftTop;
    public FeatureCoordinate eyeLeftBottom;
    public FeatureCoordinate eyeLeftInner;
    public FeatureCoordinate eyeRightInner;
    public FeatureCoordinate eyeRightTop;
    public FeatureCoordinate eyeRightBottom;
    public FeatureCoordinate eyeRightOuter;
    public FeatureCoordinate upperLipTop;
    public FeatureCoordinate upperLipBottom;
    public FeatureCoordinate underLipTop;
    public FeatureCoordinate underLipBottom;
}
