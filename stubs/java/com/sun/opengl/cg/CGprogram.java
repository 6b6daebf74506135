/*
 * Stand-in for the graphics device (NVIDIA Cg runtime for JOGL): Cg has no runtime here, so this plain
 * stand-in holds just the calls that zenvarix.hardware.GraphicsInfo makes.
 */
package com.sun.opengl.cg;

public class CGprogram {
}
