/*
 * Maps machine-local offsets into world offsets through an ExtendedFacing, and measures whether
 * that mapping mirrors space.
 */
package com.velvelia.gtsr.common.machinevisual;

import com.gtnewhorizon.structurelib.alignment.enumerable.ExtendedFacing;

/**
 * Local y is negated before transforming, so (1, 2, 3) is passed as (1, -2, 3).
 */
public final class MachineVisualSpace { private MachineVisualSpace(){} public static int[]transform(ExtendedFacing f,int x,int y,int z){int[]r=new int[3];f.getWorldOffset(new int[]{x,-y,z},r);return r;} public static double[]transform(ExtendedFacing f,double x,double y,double z){double[]r=new double[3];f.getWorldOffset(new double[]{x,-y,z},r);return r;}
 // Determinant of the transformed unit axes; negative when the facing mirrors space.
 public static double handedness(ExtendedFacing f){double[]x=transform(f,1.0,0.0,0.0),y=transform(f,0.0,1.0,0.0),z=transform(f,0.0,0.0,1.0);return x[0]*(y[1]*z[2]-y[2]*z[1])-x[1]*(y[0]*z[2]-y[2]*z[0])+x[2]*(y[0]*z[1]-y[1]*z[0]);} }
