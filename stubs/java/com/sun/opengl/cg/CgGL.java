/*
 * Stand-in for the graphics device (NVIDIA Cg runtime for JOGL): Cg has no runtime here, so this plain
 * stand-in holds just the calls that zenvarix.hardware.GraphicsInfo makes.
 */
package com.sun.opengl.cg;

import java.io.InputStream;

/** Answers as a machine without Cg support would; tests may say that Cg is there. */
public class CgGL {
    public static final int CG_NO_ERROR = 0;
    public static final int CG_COMPILER_ERROR = 1;
    public static final int CG_GL_VERTEX = 8;
    public static final int CG_GL_FRAGMENT = 9;
    public static final int CG_SOURCE = 4112;
    public static final int CG_VERSION = 4151;
    public static final int CG_PROFILE_ARBVP1 = 6150;
    public static final int CG_PROFILE_ARBFP1 = 7000;

    public static boolean supported = false;
    private static int error = CG_NO_ERROR;

    public static String cgGetString(int name) {
        return name == CG_VERSION && supported ? "2.2 stand-in" : null;
    }

    public static int cgGLGetLatestProfile(int profileClass) {
        return profileClass == CG_GL_VERTEX ? CG_PROFILE_ARBVP1 : CG_PROFILE_ARBFP1;
    }

    public static String cgGetProfileString(int profile) {
        return profile == CG_PROFILE_ARBVP1 ? "arbvp1" : profile == CG_PROFILE_ARBFP1 ? "arbfp1" : "unknown";
    }

    public static boolean cgGLIsProfileSupported(int profile) {
        return supported;
    }

    public static CGcontext cgCreateContext() {
        return new CGcontext();
    }

    public static void cgDestroyContext(CGcontext context) {
    }

    public static void cgGLSetOptimalOptions(int profile) {
    }

    public static CGprogram cgCreateProgramFromStream(CGcontext context, int type, InputStream source, int profile, String entry, String[] args) {
        if (!supported) {
            error = CG_COMPILER_ERROR;
            return null;
        }
        return new CGprogram();
    }

    public static int cgGetError() {
        int last = error;
        error = CG_NO_ERROR;
        return last;
    }

    public static String cgGetErrorString(int error) {
        return error == CG_NO_ERROR ? "CG_NO_ERROR" : "No Cg runtime: this graphics device cannot compile Cg programs";
    }

    public static String cgGetLastListing(CGcontext context) {
        return cgGetErrorString(CG_COMPILER_ERROR);
    }
}
