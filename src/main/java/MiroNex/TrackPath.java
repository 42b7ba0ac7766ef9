/*
 * Reads a named 3D path from a stream and answers queries by distance along it. Each row holds a
 * point's position and four orientation values, plus the distance to the next row. locate turns a
 * distance into a segment index and fraction, pointAndOrientation interpolates between a row and
 * the next, and pointAt chains the two. intersect finds where the path, projected onto X and Z,
 * enters and leaves a polygon. nearestOffset snaps a point onto the path, and lengthBefore
 * supplies the offsets all of these share.
 */
package MiroNex;

import java.io.DataInputStream;
import java.io.IOException;

public final class TrackPath {
	public String name;
	public float totalLength;
	private float[][] segments;

	public TrackPath(DataInputStream input) {
		// read name len
		try {
			int nameLen;
			// A name length of 0 or less leaves name null; the bytes become a String in the
			// platform's default encoding.
			if ((nameLen = input.readInt()) > 0) {
				byte tmp[] = new byte[nameLen];
				for (int i = 0; i < nameLen; i++) {
					tmp[i] = input.readByte();
				}
				name = new String(tmp);
			}
			// read segments
			int segmentsLength = input.readInt();
			// Columns 0-6 are read as fixed-point ints divided by MainCanvas.fixedPointScale;
			// column 7 is filled in below.
			segments = new float[segmentsLength][8];
			for (int i = 0; i < segmentsLength; i++) {
				for (int j = 0; j < 7; j++) {
					segments[i][j] = (float) input.readInt()
							/ MainCanvas.fixedPointScale;
				}
				// store the distance to the previous point in column 7
				if (i - 1 >= 0) {
					float dst = MathUtils.vectorDistance(new float[] {
							segments[i][0], segments[i][1], segments[i][2] },
							new float[] { segments[i - 1][0],
									segments[i - 1][1], segments[i - 1][2] });
					// Column 7 of a row holds the distance to the next row, so the last row keeps
					// 0 and totalLength is the sum of all gaps. An IOException stops reading and
					// keeps whatever was filled.
					segments[i - 1][7] = dst;
					totalLength += dst;
				}
			}// for i
		} catch (IOException e) {
		}
	}

	/**
	 * take length and locate it on splines: result[0]=index of spline
	 * result[1]=portion of spline
	 */
	public final float[] locate(float length) {
		// Segment lengths are added until the sum passes length. With lengths 2, 3, 0 and length
		// 4, the sum reaches 5 at index 2, so segment 1 starts at 2 and the result is {1, 0.667,
		// 0}.
		float spline = 0;
		int currIndex = 0;

		if (length <= 0) {
			return new float[] { 0, 0, 0 };
		}

		while (spline <= length) {
			if (currIndex >= segments.length) {
				// A length at or past the end gives the last row with fraction 1 and a third value
				// of 1.
				return new float[] { segments.length - 1, 1, 1 };
			}
			spline += segments[currIndex][7];
			currIndex++;
		}
		// b4 is the offset where the chosen segment starts; it is 0 only for segment 0.
		float b4 = spline - segments[currIndex - 1][7];
		float portion;
		if (b4 > 0) {
			if (length < b4) {
				portion = 0;
			} else {
				portion = (length - b4) / segments[currIndex - 1][7];
			}
		} else {
			portion = length / segments[currIndex - 1][7];
		}

		return new float[] { currIndex - 1, portion, 0 };
	}

	/**
	 * take spline index and length and return point on spline and tween
	 * orientation: result[0]=vector xyz result[1]=quaternion xyzw
	 */
	public final float[][] pointAndOrientation(int splineIndex, float lengthOnSpline) {
		// The two exact ends return a row directly. Because of this, locate's past-end result
		// (last row, 1) never reads the row after the last.
		if (splineIndex == 0 && lengthOnSpline == 0.0f) {
			return new float[][] {
					{ segments[0][0], segments[0][1], segments[0][2] },
					{ segments[0][3], segments[0][4], segments[0][5],
							segments[0][6] } };
		} else if (splineIndex == (segments.length - 1)
				&& lengthOnSpline == 1.0f) {
			return new float[][] {
					{ segments[segments.length - 1][0],
							segments[segments.length - 1][1],
							segments[segments.length - 1][2] },
					{ segments[segments.length - 1][3],
							segments[segments.length - 1][4],
							segments[segments.length - 1][5],
							segments[segments.length - 1][6] } };
		}

		float[] position = new float[] { segments[splineIndex][0],
				segments[splineIndex][1], segments[splineIndex][2] };
		float[] quaternion = new float[] { segments[splineIndex][3],
				segments[splineIndex][4], segments[splineIndex][5],
				segments[splineIndex][6] };
		float[] position2 = new float[] { segments[splineIndex + 1][0],
				segments[splineIndex + 1][1], segments[splineIndex + 1][2] };
		float[] quaternion2 = new float[] { segments[splineIndex + 1][3],
				segments[splineIndex + 1][4], segments[splineIndex + 1][5],
				segments[splineIndex + 1][6] };

		return new float[][] {
				MathUtils.lerpVector(position, position2, lengthOnSpline),
				MathUtils.slerpQuat(quaternion, quaternion2, lengthOnSpline) };
	}

	public final boolean intersect(float[][] targetPoly, float[] returnOffsets) {
		int splineEnters = 0;
		float splineOffsets[] = new float[2];

		// Each path segment is tested in the X-Z plane (columns 0 and 2) against every polygon
		// edge.
		for (int i = 0; i < segments.length - 1; i++) {
			float[][] path = new float[][] { { segments[i][0], segments[i][2] },
					{ segments[i + 1][0], segments[i + 1][2] } };

			for (int j = 0; j < targetPoly.length; j++) {
				float[][] plane;
				// The last edge joins the final vertex back to the first, closing the polygon.
				if (j + 1 == targetPoly.length) {
					plane = new float[][] { targetPoly[j], targetPoly[0] };
				} else {
					plane = new float[][] { targetPoly[j], targetPoly[j + 1] };
				}

				float intersection[] = new float[2];
				if (MathUtils.segmentIntersect(path, plane, intersection)) {
					// Compute distance from current P1 to intersection
					float distance = (float) Math
							.sqrt((path[0][0] - path[1][0])
									* (path[0][0] - path[1][0])
									+ (path[0][1] - path[1][1])
									* (path[0][1] - path[1][1]));
					float distToIntersection = (float) Math
							.sqrt((path[0][0] - intersection[0])
									* (path[0][0] - intersection[0])
									+ (path[0][1] - intersection[1])
									* (path[0][1] - intersection[1]));
					// The crossing's fraction along this segment is scaled by its column 7 length
					// and added to lengthBefore(i) to give its offset on the whole path.
					float offsetFrac = distToIntersection / distance;

					// offset of this crossing along the whole path
					splineOffsets[splineEnters] = lengthBefore(i)
							+ (segments[i][7]) * offsetFrac;

					// A crossing counts only if the two slots differ, so a second hit at the same
					// offset as the first is not counted again.
					if (splineOffsets[0] != splineOffsets[1]) {
						splineEnters++;
					}
					if (splineEnters == 2) {
						// Two crossings are returned in ascending order as the entry and exit
						// offsets.
						if (splineOffsets[0] > splineOffsets[1]) {
							final float tmpBuffer = splineOffsets[0];
							splineOffsets[0] = splineOffsets[1];
							splineOffsets[1] = tmpBuffer;
						}
						returnOffsets[0] = splineOffsets[0];
						returnOffsets[1] = splineOffsets[1];

						return true;
					}
				}// if segmintersect
			} // for j
		} // for i

		// Fucked parse
		if (splineEnters == 1) {
			// With one crossing, a path start inside the polygon gives the range 0..crossing, and
			// a path end inside gives crossing..totalLength.
			if (MathUtils.isPointInPolygon(new float[] { segments[0][0],
					segments[0][2] }, targetPoly)) {
				// fucked first, good second
				splineOffsets[1] = splineOffsets[0];
				splineOffsets[0] = 0;
			} else if (MathUtils.isPointInPolygon(new float[] {
					segments[segments.length - 1][0],
					segments[segments.length - 1][2] }, targetPoly)) {
				// fucked second, good first
				splineOffsets[1] = totalLength;
			}

			// OUT/IN
			else {
				splineOffsets[0] = 0;
			}
		}

		// Set result binds
		returnOffsets[0] = splineOffsets[0];
		returnOffsets[1] = splineOffsets[1];

		// Decide what to return
		if (splineEnters != 0) {
			// With no counted crossing, both slots hold 0 and false is returned; returnOffsets
			// needs room for two values.
			return true;
		} else {
			return false;
		}
	}

	/**
	 * find closest point to the sphere. modifies "point" param and returns
	 * offset on spline
	 */
	public final float nearestOffset(float[] point) {
		// Find nearest segments
		float minDistance = Float.MAX_VALUE;
		// A coarse pass picks the row whose X-Z Manhattan distance to the point is smallest.
		int nearestSpline = 0;
		for (int i = 0; i < segments.length; i++) {
			float curDistance = Math.abs(segments[i][0] - point[0])
					+ Math.abs(segments[i][2] - point[2]);
			if (minDistance > curDistance) {
				minDistance = curDistance;
				nearestSpline = i;
			}
		}

		// Compute offset on spline
		float offsetStart;
		// The search range covers the segments on both sides of that row. For row 3 it runs from
		// lengthBefore(2) to lengthBefore(4); the first and last rows have only one side.
		if (nearestSpline > 0) {
			offsetStart = lengthBefore(nearestSpline - 1);
		} else {
			offsetStart = lengthBefore(nearestSpline);
		}
		float offsetEnd;
		if (nearestSpline == segments.length - 1) {
			offsetEnd = lengthBefore(nearestSpline);
		} else {
			offsetEnd = lengthBefore(nearestSpline + 1);
		}

		// Now, walk through this range and find nearest distance to the shere
		float step = 0.05f;
		minDistance = Float.MAX_VALUE;
		float nearestOffset = 0f;
		// The range is sampled every 0.05 path units, and each sample costs a locate and an
		// interpolation.
		for (float offSet = offsetStart; offSet < offsetEnd; offSet += step) {
			float[] cur = pointAt(offSet)[0];
			if (minDistance > Math.abs(cur[0] - point[0])
					+ Math.abs(cur[2] - point[2])) {
				minDistance = Math.abs(cur[0] - point[0])
						+ Math.abs(cur[2] - point[2]);
				nearestOffset = offSet;
			}
		}

		// Modify point
		float[] location = pointAt(nearestOffset)[0];
		// Only x and z of the caller's array are overwritten; y keeps its value.
		point[0] = location[0];
		point[2] = location[2];

		return nearestOffset;
	}

	/**
	 * return point in real 3D space by offset on path
	 */
	public final float[][] pointAt(float offset) {
		// The fraction from locate is passed on unchanged as lengthOnSpline, so it works as an
		// interpolation factor between 0 and 1.
		float[] location = locate(offset);
		return pointAndOrientation((int) location[0],
				location[1]);
	}

	/**
	 * returns the lenght before this spline
	 */
	private float lengthBefore(int spline) {
		// The result is the path offset of row spline, found by a linear scan over the rows before
		// it.
		float result = 0;

		for (int i = 0; i < spline; i++) {
			result += segments[i][7];
		}
		return result;
	}

}
