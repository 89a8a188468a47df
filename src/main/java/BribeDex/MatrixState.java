package BribeDex;

/** MatrixState
	Maintains a 4 by 4 matrix and state information
 */
class MatrixState
{
	/** copyright notice */
	public static final String COPYRIGHT = "\u00a91997 Example Panorama Co. All rights reserved.";

		/** state of matrix */
	public int state = 0;

		/** 4 by 4 matrix of floating point values */
	public float[][] matrix = new float[4][4];

	/**
	 * Starts as a zero matrix with state 0; nothing else is set.
	 */
	public MatrixState()
	{
	}
}
