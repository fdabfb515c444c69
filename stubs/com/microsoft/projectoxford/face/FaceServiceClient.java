// Stand-in for the Face service SDK's client interface: only the detect call FaceMakeActivity makes.
package com.microsoft.projectoxford.face;

import com.microsoft.projectoxford.face.contract.Face;

import java.io.IOException;
import java.io.InputStream;

public interface FaceServiceClient {

    enum FaceAttributeType {
        Glasses, HeadPose
    }

    /**
     * Only IOException is declared here; the SDK's detect also declares ClientException.
     */
    Face[] detect(InputStream imageStream, boolean returnFaceId, boolean returnFaceLandmarks,
                  FaceAttributeType[] returnFaceAttributes) throws IOException;
}
