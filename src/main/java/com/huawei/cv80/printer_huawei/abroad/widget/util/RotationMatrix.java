/*
 * Builds and combines 4x4 rotation matrices held as 16 floats, with element [r][c] at index 4r +
 * c. fromEulerAngles multiplies the single-axis matrices as Z·(Y·X), and toEulerAngles reads such
 * a product back into three angles.
 */
package com.huawei.cv80.printer_huawei.abroad.widget.util;

public class RotationMatrix {
    //x
    public static float[] rotationX(double angle) {
        // Angles are radians, as Math.cos and Math.sin expect; an angle of 0 yields the identity.
        return new float[] { // 4x4
                1, 0, 0, 0,
                0, (float) Math.cos(angle), (float) Math.sin(angle), 0,
                0, -(float) Math.sin(angle), (float) Math.cos(angle), 0,
                0, 0, 0, 1
        };
    }

    //y
    public static float[] rotationY(double angle) {
        return new float[] { // 4x4
                (float) Math.cos(angle), 0, -(float) Math.sin(angle), 0,
                0, 1, 0, 0,
                (float) Math.sin(angle), 0, (float) Math.cos(angle), 0,
                0, 0, 0, 1
        };
    }

    //z
    public static float[] rotationZ(double angle) {
        return new float[] { // 4x4
                (float) Math.cos(angle), (float) Math.sin(angle), 0, 0,
                -(float) Math.sin(angle), (float) Math.cos(angle), 0, 0,
                0, 0, 1, 0,
                0, 0, 0, 1
        };
    }

    public static float[] fromEulerAngles(float a, float b, float y) {
        float[] x = RotationMatrix.rotationX(a);
        float[] yy = RotationMatrix.rotationY(b);
        float[] z = RotationMatrix.rotationZ(y);

        // Products do not commute, so reordering these two calls generally changes the matrix for
        // non-zero angles.
        float[] xy = RotationMatrix.multiply(yy, x);
        float[] m = RotationMatrix.multiply(z, xy);

        return m;
    }

    /**
     * Computes lhs·rhs, where result[4r + c] is row r of lhs dotted with column c of rhs. Both
     * arguments are only read, and each needs at least 16 floats.
     */
    public static float[] multiply(float[] lhs, float[] rhs) {        float a = lhs[0],  b = lhs[1],  c = lhs[2],  d = lhs[3],
        e = lhs[4],  f = lhs[5],  g = lhs[6],  h = lhs[7],
        i = lhs[8],  j = lhs[9],  k = lhs[10], l = lhs[11],
        m = lhs[12], n = lhs[13], o = lhs[14], p = lhs[15],
        A = rhs[0],  B = rhs[1],  C = rhs[2],  D = rhs[3],
        E = rhs[4],  F = rhs[5],  G = rhs[6],  H = rhs[7],
        I = rhs[8],  J = rhs[9],  K = rhs[10], L = rhs[11],
        M = rhs[12], N = rhs[13], O = rhs[14], P = rhs[15];

        float result[] = new float[16];

        // first row
        result[0x0] = a*A + b*E + c*I + d*M;
        result[0x1] = a*B + b*F + c*J + d*N;
        result[0x2] = a*C + b*G + c*K + d*O;
        result[0x3] = a*D + b*H + c*L + d*P;

        // second row
        result[0x4] = e*A + f*E + g*I + h*M;
        result[0x5] = e*B + f*F + g*J + h*N;
        result[0x6] = e*C + f*G + g*K + h*O;
        result[0x7] = e*D + f*H + g*L + h*P;

        // third row
        result[0x8] = i*A + j*E + k*I + l*M;
        result[0x9] = i*B + j*F + k*J + l*N;
        result[0xA] = i*C + j*G + k*K + l*O;
        result[0xB] = i*D + j*H + k*L + l*P;

        // fourth row
        result[0xC] = m*A + n*E + o*I + p*M;
        result[0xD] = m*B + n*F + o*J + p*N;
        result[0xE] = m*C + n*G + o*K + p*O;
        result[0xF] = m*D + n*H + o*L + p*P;

        return result;
    }

    //链式旋转（顺序 x y z）
    public static float[] toEulerAngles(float[] op) {
        // For fromEulerAngles(a, b, y), index 8 is sin b, index 9 is -cos b·sin a, index 10 is cos
        // b·cos a, index 4 is -sin y·cos b and index 0 is cos y·cos b. The negated atan2 values
        // therefore return a, b and y while cos b > 0. For example, rotationX(π/2) has op[9] = -1
        // and op[10] = 0, so q[0] = π/2.
        float[] q = new float[3];
        //x
        q[0] = -(float) Math.atan2(op[9], op[10]);
        //y
        q[1] = -(float) Math.atan2(-op[8], Math.sqrt(op[9] * op[9] + op[10] * op[10]));
        //z
        q[2] = -(float) Math.atan2(op[4], op[0]);
        return q;
    }
}
