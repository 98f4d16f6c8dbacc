package com.welvavex.mobile.math;

/**
 * Small matrix helpers for turning points on screen. A point (x, y) is a one-row matrix {{x, y}}
 * with y pointing up; multiplying it by a rotation matrix turns it about the origin.
 */
public class Matrix {

	/**
	 * @param degrees the angle, clockwise (a compass bearing: 90 turns north into east)
	 * @return the 2x2 matrix that turns a point by the angle when the point is multiplied by it
	 */
	public static double[][] build2DRotationMatrix(double degrees) {
		double rad = Math.toRadians(degrees);
		double cos = Math.cos(rad);
		double sin = Math.sin(rad);
		return new double[][] { { cos, -sin }, { sin, cos } };
	}

	/**
	 * @return the point as the one-row matrix {{x, y}}
	 */
	public static double[][] coordinateToMatrix(double x, double y) {
		return new double[][] { { x, y } };
	}

	/**
	 * @return the product a * b; a needs as many columns as b has rows
	 */
	public static double[][] multiply(double[][] a, double[][] b) {
		int rows = a.length;
		int cols = b[0].length;
		int inner = b.length;
		double[][] result = new double[rows][cols];
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				double sum = 0;
				for (int k = 0; k < inner; k++) {
					sum += a[i][k] * b[k][j];
				}
				result[i][j] = sum;
			}
		}
		return result;
	}

	/**
	 * @return the x of a point matrix
	 */
	public static double getX(double[][] point) {
		return point[0][0];
	}

	/**
	 * @return the y of a point matrix
	 */
	public static double getY(double[][] point) {
		return point[0][1];
	}
}
