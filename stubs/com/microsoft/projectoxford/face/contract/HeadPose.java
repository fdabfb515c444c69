// Stand-in for the Face service SDK's HeadPose contract: only what FaceAttribute needs to compile.
package com.microsoft.projectoxford.face.contract;

public class HeadPose {
}
