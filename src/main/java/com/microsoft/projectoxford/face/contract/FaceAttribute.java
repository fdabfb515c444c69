package com.microsoft.projectoxford.face.contract;

/**
 * The FaceAttribute Contract
 *
 */
public class FaceAttribute {
    public double age; // Age in years

    public String gender; // Male or female. Possible gender values include "female", "male".

    public double smile; // Smile intensity, a number between [0,1]

    public Glasses glasses; // Glasses type if any of the face.  Possible glasses values include "noGlasses".

    public FacialHair facialHair; // Properties describing facial hair attributes.

    public HeadPose headPose; // Properties indicating head pose of the face.
}
