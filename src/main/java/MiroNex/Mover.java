/*
 * Moves a target object over time, configured by an underscore-separated flag string. Mode 1 moves
 * it up and down, mode 2 slides it along a TrackPath curve, mode 3 spins it, and mode 0 leaves it
 * still. Before parseFlags runs, path, center, position and, for "dk" flags, dialTarget must be
 * set. parseFlags sets the bounds, speeds and type, and update then advances currentPos by elapsed
 * time between minPos and maxPos. At each end the object bounces, stops or clamps, and the result
 * is written to dialTarget or secondaryTarget. getOffsetX and getOffsetY map a value inside the
 * startPos span to a linear offset.
 */
package MiroNex;

public class Mover {
    private float[] startPos;
    public float[] path;
    private float origin;
    public float position;
    public byte mode = 0;
    public byte scrollDir = 0;
    public boolean moving = true;
    public boolean reachedEnd = false;
    public byte type = 2;
    public short mask;
    public float range;
    public float moveSpeed;
    public float maxSpeed;
    public float baseline;
    private float rotationSpeed;
    public float angle;
    public boolean forward = true;
    private float anchor;
    public float center;
    public TrackPath curve;
    public float scaleX = 0.0F;
    public float scaleY = 0.0F;
    public float offsetX = 0.0F;
    public float offsetY = 0.0F;
    public float minPos;
    public float maxPos;
    public float currentPos;
    public float displacement;
    public float correction;
    public MeshData dialTarget;
    public AnimationPlayer secondaryTarget;
    public int lastUpdate = 0;
    public float slopeAngle = 0.0F;
    private float upperSpan = 0.0F;
    private float lowerSpan = 0.0F;

    private boolean looping;

    public float pauseOffset;

    public Mover() {
    }

    public Mover(ValueMapper data) {
        this.type = data.type;
        this.mode = 0;
        this.scrollDir = data.curve;
        this.scaleX = data.spanX;
        this.scaleY = data.spanY;
        this.offsetY = data.offsetY;
        this.offsetX = data.offsetX;
        // startPos holds the same array as data.range, not a copy.
        this.origin = data.base;
        this.startPos = data.range;
        this.slopeAngle = data.extra;
    }

    public final void release() {
        this.startPos = null;
        this.path = null;
        this.curve = null;
        this.dialTarget = null;
        this.secondaryTarget = null;
    }

    /**
     * The direction flag is read first: "_asc" also flips the sign of slopeAngle. The mode flags
     * follow, tested in the order _horiz, _vert, _rot, so the first one found wins.
     */
    public void parseFlags(String flags) {
        if (flags.indexOf("_asc") != -1) {
            this.scrollDir = 1;
            this.slopeAngle = -this.slopeAngle;
        } else if (flags.indexOf("_desc") != -1) {
            this.scrollDir = 2;
        } else {
            this.scrollDir = 0;
        }

        if (flags.indexOf("_horiz") != -1) {
            this.mode = 2;
        } else if (flags.indexOf("_vert") != -1) {
            this.mode = 1;
        } else if (flags.indexOf("_rot") != -1) {
            this.mode = 3;
            // The "_rot" value is read as hundredths. "_rot50" gives 0.5, which update turns into
            // 180 degrees per second.
            this.rotationSpeed = (float) parseIntParam(flags, "_rot") / 100.0F;
        } else {
            this.mode = 0;
        }

        if (this.mode == 1 || this.mode == 2) {
            // Read only for modes 1 and 2, as hundredths: "_r40_s25" gives range 0.4 and speed
            // 0.25 before the maxSpeed scaling below.
            this.range = (float) parseIntParam(flags, "_r") / 100.0F;
            this.moveSpeed = (float) parseIntParam(flags, "_s") / 100.0F;
        }

        // Applied in every mode, so a speed left at 0 stays 0.
        this.moveSpeed *= MainCanvas.maxSpeed;
        this.origin = this.position;
        this.anchor = this.center;
        this.currentPos = this.center;
        // path must hold at least two values. Its first two become the span used by getOffsetX and
        // getOffsetY, and mode 2 slides that span.
        this.startPos = new float[2];
        this.startPos[0] = this.path[0];
        this.startPos[1] = this.path[1];
        if (this.mode == 1) {
            this.minPos = this.origin - this.range;
            this.maxPos = this.origin + this.range;
            this.currentPos = this.origin;
            this.displacement = 0.0F;
        } else if (this.mode == 2) {
            this.minPos = this.anchor - this.range;
            this.maxPos = this.anchor + this.range;
            this.currentPos = this.anchor;
            this.displacement = this.moveSpeed;
            // Distances from the center to each end of the span. update uses them to move the span
            // with currentPos while keeping its width.
            this.upperSpan = this.startPos[1] - this.currentPos;
            this.lowerSpan = this.currentPos - this.startPos[0];
        }

        if (this.mode == 1) {
            int shift;
            int bits;

            // "dk" movers start stopped and move forward unless "_d" is present. With "_l" the
            // object loops, and one bound is pinned to origin so travel covers one side only.
            if (flags.startsWith("dk")) {
                this.forward = flags.indexOf("_d") == -1;
                if (flags.indexOf("_l") != -1) {
                    this.looping = true;
                    if (this.forward) {
                        this.minPos = this.origin;
                    } else {
                        this.maxPos = this.origin;
                    }
                }

                this.type = 0;
                this.moving = false;
                shift = parseIntParam(flags, "dk");
                bits = parseIntParam(flags, "_k");
                // Sets bit shift+8, then the low `bits` bits. "dk3_k2" gives 1<<11 | 1 | 2 = 2051.
                this.mask = (short) (1 << shift + 8);

                for (int b = 0; b < bits; ++b) {
                    this.mask |= (short) (1 << b);
                }

                this.dialTarget.orientation.setHeight(this.origin);
            } else if (flags.startsWith("sp")) {
                this.type = 1;
                this.moving = false;
                this.forward = true;
                this.moveSpeed = 0.3F;
                this.maxSpeed = 1.0F;
                this.range = 0.1F;
                // The "_h" value minus 10 hundredths, never negative. "_h25" gives 0.15, and "_h5"
                // gives 0.
                this.pauseOffset = (float) (parseIntParam(flags, "_h") - 10) / 100.0F;
                if (this.pauseOffset < 0.0F) {
                    this.pauseOffset = 0.0F;
                }

                // "sp" travel runs from origin up to origin + 0.1. It rises at maxSpeed 1.0 and
                // returns at moveSpeed 0.3.
                this.minPos = this.origin;
                this.maxPos = this.origin + this.range;
                this.currentPos = this.origin;
                this.displacement = 0.0F;
            }
        }

        // Checked after every other flag, so "cp" overrides any type set above in any mode.
        if (flags.startsWith("cp")) {
            if (flags.indexOf("_exit") != -1) {
                this.type = 4;
            } else {
                this.type = 3;
            }
        }

        System.gc();
    }

    /**
     * Reads the integer that follows the first occurrence of key, up to the next underscore. For
     * "dk3_k2_l", key "_k" gives 2 and key "dk" gives 3. An absent key gives 0, and text that is
     * not a number throws NumberFormatException.
     */
    public static int parseIntParam(String flags, String key) {
        int index;
        int result = 0;
        if ((index = flags.indexOf(key)) != -1) {
            String val = flags.substring(index + key.length(), flags.length());

            if (val.indexOf("_") != -1) {
                val = val.substring(0, val.indexOf("_"));
            }

            result = Integer.valueOf(val);
        }

        return result;
    }

    public final void update() {
        // After a gap over one second, elapsed time is treated as 5 ms so the object does not
        // jump. Mode 0 returns before the refresh at the end, so it keeps falling back to this.
        if (MainCanvas.currentTimeMs() - this.lastUpdate > 1000) {
            this.lastUpdate = MainCanvas.currentTimeMs() - 5;
        }

        if (this.mode == 0) {
            return;
        }

        if (this.mode == 3) {
            // Adds an angle step each call rather than setting an absolute angle. At rotationSpeed
            // 0.5 and 40 ms elapsed, the step is 7.2 degrees.
            this.angle = (360.0F * this.rotationSpeed * (float) (MainCanvas.currentTimeMs() - this.lastUpdate) / 1000.0F) % 360.0F;
            this.dialTarget.orientation.addAngleY(this.angle);
        }

        if (this.moving && (this.mode == 2 || this.mode == 1)) {
            if (this.forward) {
                if (this.type == 1) {
                    // Type 1 goes forward at maxSpeed and comes back at moveSpeed. For example,
                    // 0.3 over 50 ms gives a displacement of 0.015.
                    this.displacement = this.maxSpeed * (float) (MainCanvas.currentTimeMs() - this.lastUpdate) / 1000.0F;
                } else {
                    this.displacement = this.moveSpeed * (float) (MainCanvas.currentTimeMs() - this.lastUpdate) / 1000.0F;
                }
            } else {
                this.displacement = -this.moveSpeed * (float) (MainCanvas.currentTimeMs() - this.lastUpdate) / 1000.0F;
            }

            // An overshoot folds back from the bound by the excess. With maxPos 2, currentPos 1.9
            // and displacement 0.3: 2.2 % 2 is 0.2, so correction is 2 - 0.2 - 1.9 = -0.1 and the
            // position becomes 1.8.
            if (this.currentPos + this.displacement > this.maxPos) {
                if (this.maxPos <= 0.0F) {
                    this.correction = this.maxPos + this.maxPos % (this.currentPos + this.displacement) - this.currentPos;
                } else {
                    this.correction = this.maxPos - (this.currentPos + this.displacement) % this.maxPos - this.currentPos;
                }

                this.forward = false;
                // A non-looping dial stops at the end and becomes type 2. A type 1 mover clamps to
                // the top and flags reachedEnd. Every other type bounces.
                if (this.type == 0 && !this.looping) {
                    this.moving = false;
                    this.type = 2;
                } else if (this.type == 1) {
                    this.reachedEnd = true;
                    this.currentPos = this.maxPos;
                } else {
                    this.currentPos += this.correction;
                }
            } else if (this.currentPos + this.displacement < this.minPos) {
                if (this.minPos < 0.0F) {
                    this.correction = this.minPos - (this.currentPos + this.displacement) % this.minPos - this.currentPos;
                } else {
                    this.correction = this.minPos + this.minPos % (this.currentPos + this.displacement) - this.currentPos;
                }

                this.forward = true;
                if (this.type == 0 && !this.looping) {
                    this.moving = false;
                    this.type = 2;
                } else if (this.type == 1) {
                    // A type 1 mover stops at the bottom and clears reachedEnd, so it needs moving
                    // set again to rise.
                    this.moving = false;
                    this.reachedEnd = false;
                    this.currentPos = this.minPos;
                } else {
                    this.currentPos += this.correction;
                }
            } else {
                this.currentPos += this.displacement;
                this.correction = this.displacement;
            }

            if (this.mode == 1) {
                if (this.dialTarget != null) {
                    this.dialTarget.orientation.setHeight(this.currentPos);
                } else if (this.secondaryTarget != null) {
                    this.secondaryTarget.transform.setHeight(this.currentPos);
                }

                // origin follows the height, so getOffsetX and getOffsetY follow the vertical
                // motion.
                this.origin = this.currentPos;
            } else {
                float[][] points;

                if (this.mode == 2) {
                    // Slides the span with the object so the offset fraction in getOffsetX and
                    // getOffsetY stays tied to its place on the curve.
                    this.startPos[0] = this.currentPos - this.lowerSpan;
                    this.startPos[1] = this.currentPos + this.upperSpan;
                    points = this.curve.pointAt(this.currentPos);
                    // Replaces the curve point's y with origin, so a horizontal mover keeps its
                    // height. secondaryTarget also takes the rotation from points[1].
                    points[0][1] = this.origin;
                    if (this.dialTarget != null) {
                        this.dialTarget.orientation.setPosition(points[0]);
                    } else if (this.secondaryTarget != null) {
                        this.secondaryTarget.transform.setPosition(points[0]);
                        this.secondaryTarget.transform.setQuaternion(points[1]);
                    }
                }
            }
        } else if (!this.moving && this.secondaryTarget != null) {
            // A stopped mover still re-applies currentPos to secondaryTarget on each call, which
            // keeps it in place.
            if (this.mode == 1) {
                this.secondaryTarget.transform.setHeight(this.currentPos);
                this.origin = this.currentPos;
            } else {
                float[][] pos;
                if (this.mode == 2) {
                    (pos = this.curve.pointAt(this.currentPos))[0][1] = this.origin;
                    this.secondaryTarget.transform.setPosition(pos[0]);
                    this.secondaryTarget.transform.setQuaternion(pos[1]);
                }
            }
        }

        this.lastUpdate = MainCanvas.currentTimeMs();
    }

    /**
     * t = (deltaRange - startPos[0]) / (startPos[1] - startPos[0]). With span [0, 10], deltaRange
     * 2.5 and scaleX 4, t is 0.25. That adds 1 for ascending, adds 3 for descending and adds
     * nothing otherwise. Equal span ends divide by zero in floats, giving Infinity or NaN instead
     * of an exception.
     */
    public final float getOffsetX(float deltaRange) {
        if (this.scrollDir == 1) {
            return this.origin + this.offsetX + (deltaRange - this.startPos[0])
                    / (this.startPos[1] - this.startPos[0]) * this.scaleX;
        } else {
            return this.scrollDir == 2 ? this.origin + this.offsetX
                    + (1.0F - (deltaRange - this.startPos[0])
                    / (this.startPos[1] - this.startPos[0])) * this.scaleX
                    : this.origin + this.offsetX;
        }
    }

    public final float getOffsetY(float deltaRange) {
        if (this.scrollDir == 1) {
            return this.origin + this.offsetY + (deltaRange - this.startPos[0])
                    / (this.startPos[1] - this.startPos[0]) * this.scaleY;
        } else {
            return this.scrollDir == 2 ? this.origin + this.offsetY
                    + (1.0F - (deltaRange - this.startPos[0])
                    / (this.startPos[1] - this.startPos[0])) * this.scaleY
                    : this.origin + this.offsetY;
        }
    }

    /**
     * Returns the live array, which update changes in mode 2.
     */
    public final float[] getPoints() {
        return this.startPos;
    }
}
