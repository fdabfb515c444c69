// Stand-in for the Face service SDK's Glasses contract: only what FaceAttribute needs to compile.
package com.microsoft.projectoxford.face.contract;

public class Glasses {
}
