/*
 * Draws a burst of particles as one combined mesh that holds one copy of a template triangle per
 * particle. The constructor tiles the template's texture coordinates and normals across the
 * buffer. initParticles spreads launch directions over an arc and staggers spawn times across one
 * second. start records the start time. Each render call places newly spawned particles at the
 * emitter, turned by the camera's rotation, and moves live ones along their velocity. Expired
 * particles are collapsed, and they respawn until lifeSpan has passed. render clears active once
 * nothing is left to draw. The static templates must be set before construction, or the system
 * never becomes active.
 */
package MiroNex;

import javax.microedition.m3g.Graphics3D;

public final class ParticleSystem {
    private int[] spawnTimes;
    private int[] positions;
    private int[] velocities;
    private float speed;
    private int delay;
    private int startTime;
    public boolean active = false;
    private int lastTime;
    private boolean paused;
    private boolean randomScale;
    private int lifeSpan;
    private boolean randomized;
    private MeshData buffer;
    private int[] baseVertices;
    private boolean[] visible;
    public static MeshData[] templates;

    public ParticleSystem(byte templateIndex, int count, int lifeSpan, int delay,
                            float speed, int baseAngle, int spread, float scale, boolean randomScale, boolean randomized) {
        this.speed = 0.1F;
        this.delay = 0;
        this.lifeSpan = 0;
        this.lastTime = 0;
        this.paused = false;
        this.randomScale = false;
        this.randomized = false;
        // Returning here leaves buffer null, so start keeps the system inactive.
        if (templates == null) {
            return;
        } else {
            MeshData template;
            if ((template = templates[templateIndex]) == null) {
                return;
            } else {
                this.delay = delay;
                this.speed = speed;
                this.lifeSpan = lifeSpan;
                this.randomScale = randomScale;
                this.randomized = randomized;
                this.spawnTimes = new int[count];
                this.positions = new int[count * 3];
                this.velocities = new int[count * 3];
                this.visible = new boolean[count];
                this.buffer = new MeshData();
                this.buffer.orientation = new Orientation();
                short[] vertices;
                // The template's vertex shorts are widened to int so they can be rotated and
                // scaled in render.
                this.baseVertices = new int[(vertices = template.getVertices()).length];

                int i;
                for (i = 0; i < vertices.length; ++i) {
                    this.baseVertices[i] = vertices[i];
                }

                this.buffer.type = template.type;
                this.buffer.allocVertices(vertices.length * count);
                this.buffer.allocIndices(template.getIndices().length * count);
                this.buffer.allocTexCoords(template.getTexCoords().length * count);
                this.buffer.allocNormals(template.getNormals().length * count);

                // Texture coordinates and normals are fixed per particle and copied once. Vertices
                // are written only when a particle spawns or moves.
                for (i = 0; i < count; ++i) {
                    System.arraycopy(template.getTexCoords(), 0, this.buffer.getTexCoords(),
                            i * template.getTexCoords().length, template
                                    .getTexCoords().length);
                    System.arraycopy(template.getNormals(), 0, this.buffer.getNormals(),
                            i * template.getNormals().length, template
                                    .getNormals().length);
                }

                i = 0;

                int index;
                // Identity indices: each vertex is used once, in buffer order.
                while (i < this.buffer.getIndices().length) {
                    index = i++;
                    this.buffer.getIndices()[index] = (short) index;
                }

                this.initParticles(baseAngle, spread, scale);
            }
        }
    }

    private void initParticles(int baseAngle, int spread, float scale) {
        // Even angle steps over the spread. A spread of 360 with 8 particles gives 45 degrees
        // each.
        float degPerParticle = (float) spread / (float) this.spawnTimes.length;
        int radiusX = 1000;
        int radiusY = 1000;
        // The 1000-unit radius becomes an ellipse. Scale 0.5 gives X 500 and Y 1000, and scale 2
        // gives X 1000 and Y 500. The z components are left at 0.
        if (scale <= 1.0F) {
            radiusX = (int) (scale * (float) radiusX);
        } else {
            radiusY = (int) ((float) radiusY / scale);
        }

        int launchTime = 1000;
        // Staggers launches over 1000 ms. Four particles start at 0, 250, 500 and 750, unless
        // randomized, where each gets a random time in that range.
        float delay = (float) launchTime / (float) this.spawnTimes.length;

        for (int i = 0; i < this.spawnTimes.length; ++i) {
            if (this.randomized) {
                this.spawnTimes[i] = MathUtils.randomInRange(0, launchTime);
            } else {
                this.spawnTimes[i] = (int) ((float) i * delay);
            }

            this.positions[i * 3] = (int) (Math
                    .cos(Math.toRadians(baseAngle + (float) i * degPerParticle)) * (double) radiusX);
            this.positions[i * 3 + 1] = (int) (Math
                    .sin(Math.toRadians(baseAngle + (float) i * degPerParticle)) * (double) radiusY);
        }

    }

    public final void start() {
        if (templates != null && this.buffer != null) {
            this.startTime = MainCanvas.currentTimeMs();
            this.active = true;
        } else {
            this.active = false;
        }
    }

    public final void render(Graphics3D g3d, CameraRig camera, float[] emitterPos) {
        int liveCount = 0;
        // Nine zero shorts collapse one particle's three vertices to a point, hiding it without
        // changing the index layout.
        short[] nullPoly = new short[9];
        int timeNow = MainCanvas.currentTimeMs();

        for (int p = 0; p < this.spawnTimes.length; ++p) {
            int spawnTime;
            // delay acts as each particle's lifetime after its own spawn.
            int deathTime = (spawnTime = this.spawnTimes[p] + this.startTime) + this.delay;
            if (spawnTime <= timeNow) {
                if (deathTime < timeNow) {
                    System.arraycopy(nullPoly, 0, this.buffer.getVertices(), p * 9, 9);
                    this.visible[p] = false;
                    // An expired particle respawns only after at least 1000 ms since its spawn and
                    // while the system is younger than lifeSpan. Randomized systems add up to 500
                    // ms of jitter.
                    if (timeNow - spawnTime > 1000
                            && timeNow - this.startTime < this.lifeSpan) {
                        if (this.randomized) {
                            this.spawnTimes[p] = timeNow - this.startTime + MathUtils.randomInRange(0, 500);
                        } else {
                            this.spawnTimes[p] = timeNow - this.startTime;
                        }
                    }
                    continue;
                }

                // spawnTime after the previous render means the particle appeared since then, so
                // it is placed fresh instead of moved.
                if (spawnTime > this.lastTime) {
                    // Newly spawned: orient the particle and its direction by the camera rotation
                    Orientation o = camera.orientation;
                    int elapsed = timeNow - spawnTime;
                    this.visible[p] = true;
                    float factor = 1.0F;
                    if (this.randomScale) {
                        // A random size factor of about 0.5 to 2.5, applied to the triangle's
                        // shape but not to its travel.
                        factor = (float) MathUtils.randomInRange(50, 250) / 100.0F;
                    }
                    int[] transformedPos = ParticleSystem.transformVertices(this.baseVertices, o);
                    int[] tmpPos = new int[]{this.positions[p * 3], this.positions[p * 3 + 1], this.positions[p * 3 + 2]};
                    int[] direction;
                    int dx;

                    direction = ParticleSystem.transformVertices(tmpPos, o);

                    this.velocities[p * 3] = direction[0];
                    this.velocities[p * 3 + 1] = direction[1];
                    this.velocities[p * 3 + 2] = direction[2];
                    // The initial offset covers the time already passed since spawn. For example,
                    // speed 0.1 over 30 ms with velocity 1000 moves 3 units.
                    float distance = (float) elapsed * this.speed / 1000.0F;
                    dx = (int) ((float) this.velocities[p * 3] * distance);
                    int dy = (int) ((float) this.velocities[p * 3 + 1] * distance);
                    int dz = (int) ((float) this.velocities[p * 3 + 2] * distance);

                    for (int i = 0; i < 3; ++i) {
                        // The emitter position is turned into fixed point with fixedPointScale
                        // before the offset is added. The sum is truncated to short.
                        this.buffer.setVertex(p * 3 + i, (short) (factor * transformedPos[i * 3] + emitterPos[0] * MainCanvas.fixedPointScale + dx), (short) (factor * transformedPos[i * 3 + 1] + emitterPos[1] * MainCanvas.fixedPointScale + dy), (short) (factor * transformedPos[i * 3 + 2] + emitterPos[2] * MainCanvas.fixedPointScale + dz));
                    }
                } else {
                    int elapsed = timeNow - this.lastTime;
                    // Only velocity update
                    float distance = (float) elapsed * this.speed / 1000.0F;
                    int dx = (int) ((float) this.velocities[p * 3] * distance);
                    int dy = (int) ((float) this.velocities[p * 3 + 1]
                            * distance);
                    int dz = (int) ((float) this.velocities[p * 3 + 2]
                            * distance);

                    for (int i = 0; i < 3; ++i) {
                        this.buffer.getVertices()[p * 9 + i * 3] = (short) (this.buffer.getVertices()[p * 9 + i * 3] + dx);
                        this.buffer.getVertices()[p * 9 + i * 3 + 1] = (short) (this.buffer.getVertices()[p * 9 + i * 3 + 1] + dy);
                        this.buffer.getVertices()[p * 9 + i * 3 + 2] = (short) (this.buffer.getVertices()[p * 9 + i * 3 + 2] + dz);
                    }
                }
            }
            // Particles not yet spawned also count as live, so the system stays active until every
            // particle has expired.
            ++liveCount;

        }

        if (liveCount == 0) {
            this.active = false;
        } else {
            this.buffer.buildMesh(false);
            this.buffer.render(g3d);
        }

        this.lastTime = MainCanvas.currentTimeMs();
    }

    // Rotates fixed-point vertex triples by the orientation's rotation transform.
    private static int[] transformVertices(int[] input, Orientation o) {
        int[] transformed = new int[input.length];

        // A trailing partial triple is skipped. Each point gets w = 1 before the transform.
        for (int i = 0; i < input.length / 3; ++i) {
            float[] pt = new float[]{(float) input[i * 3] / MainCanvas.fixedPointScale, (float) input[i * 3 + 1] / MainCanvas.fixedPointScale, (float) input[i * 3 + 2] / MainCanvas.fixedPointScale, 1.0F};
            o.getRotationTransform().transform(pt);
            transformed[i * 3] = (int) (pt[0] * MainCanvas.fixedPointScale);
            transformed[i * 3 + 1] = (int) (pt[1] * MainCanvas.fixedPointScale);
            transformed[i * 3 + 2] = (int) (pt[2] * MainCanvas.fixedPointScale);
        }

        return transformed;
    }
}
