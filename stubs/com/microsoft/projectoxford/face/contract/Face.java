// Stand-in for the Face service SDK's Face contract: one detected face with its landmarks.
package com.microsoft.projectoxford.face.contract;

public class Face {
    public FaceLandmarks faceLandmarks;
}
