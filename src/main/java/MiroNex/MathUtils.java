/*
 * Static float math for a 3D scene: random integers, vector interpolation and distance,
 * Euler/quaternion conversion, quaternion product and slerp, 2D segment intersection, offsetting a
 * point along a rotated forward axis, projecting a camera frustum onto the x-z plane, and
 * point-in-polygon tests. Vectors are plain float arrays, quaternions are ordered x, y, z, w with
 * w last, and 2D tests read indexes 0 and 1. The only shared state is one Random and a read-only
 * angle table. slerpQuat, atan2Approx and asinApprox read angles from that table instead of
 * calling inverse trigonometric functions, and quatToEuler reaches it through the last two.
 * offsetByForward and frustumCorners rotate points with the M3G Transform.
 */
package MiroNex;

import java.util.Random;

import javax.microedition.m3g.Transform;

public final class MathUtils {
    /**
     * One generator shared by every randomInRange call.
     */
    private static Random random = new Random();

    /**
     * Read by scaling a value in [0, 1] by length - 1 and truncating to an index, so entry 0 is
     * pi/2 and the last entry is 0. As the asinApprox comment says, it holds arccosines. Callers
     * must keep the scaled value inside [0, 1], or the index falls outside the array.
     */
    private final static float angleTable[] = {1.5707964F, 1.5682963F, 1.5657963F, 1.5632962F, 1.5607961F, 1.558296F, 1.5557958F,
            1.5532954F, 1.550795F, 1.5482944F, 1.5457938F, 1.5432929F, 1.5407919F, 1.5382906F, 1.5357891F, 1.5332875F,
            1.5307857F, 1.5282835F, 1.5257812F, 1.5232785F, 1.5207754F, 1.5182722F, 1.5157685F, 1.5132645F, 1.5107603F,
            1.5082556F, 1.5057504F, 1.503245F, 1.500739F, 1.4982327F, 1.4957259F, 1.4932185F, 1.4907107F, 1.4882025F,
            1.4856937F, 1.4831843F, 1.4806744F, 1.478164F, 1.4756528F, 1.4731412F, 1.4706289F, 1.468116F, 1.4656024F,
            1.4630882F, 1.4605733F, 1.4580576F, 1.4555414F, 1.4530243F, 1.4505064F, 1.4479879F, 1.4454685F, 1.4429483F,
            1.4404273F, 1.4379056F, 1.4353828F, 1.4328593F, 1.4303349F, 1.4278096F, 1.4252833F, 1.4227562F, 1.420228F,
            1.417699F, 1.4151689F, 1.4126378F, 1.4101057F, 1.4075725F, 1.4050384F, 1.402503F, 1.3999666F, 1.3974292F,
            1.3948905F, 1.3923508F, 1.3898098F, 1.3872677F, 1.3847245F, 1.38218F, 1.3796341F, 1.3770871F, 1.3745389F,
            1.3719893F, 1.3694384F, 1.3668861F, 1.3643327F, 1.3617777F, 1.3592213F, 1.3566636F, 1.3541045F, 1.3515439F,
            1.3489819F, 1.3464184F, 1.3438534F, 1.3412868F, 1.3387187F, 1.336149F, 1.3335778F, 1.331005F, 1.3284305F,
            1.3258544F, 1.3232766F, 1.3206972F, 1.3181161F, 1.3155333F, 1.3129486F, 1.3103622F, 1.3077742F, 1.3051842F,
            1.3025924F, 1.2999988F, 1.2974033F, 1.2948059F, 1.2922066F, 1.2896054F, 1.2870022F, 1.284397F, 1.2817899F,
            1.2791808F, 1.2765695F, 1.2739562F, 1.2713408F, 1.2687232F, 1.2661036F, 1.2634819F, 1.2608579F, 1.2582318F,
            1.2556033F, 1.2529726F, 1.2503396F, 1.2477044F, 1.2450669F, 1.2424269F, 1.2397846F, 1.2371399F, 1.2344928F,
            1.2318431F, 1.2291911F, 1.2265365F, 1.2238795F, 1.2212198F, 1.2185576F, 1.2158927F, 1.2132252F, 1.2105551F,
            1.2078823F, 1.2052068F, 1.2025285F, 1.1998473F, 1.1971635F, 1.1944768F, 1.1917872F, 1.1890949F, 1.1863996F,
            1.1837013F, 1.181F, 1.1782957F, 1.1755885F, 1.1728781F, 1.1701647F, 1.1674482F, 1.1647285F, 1.1620055F,
            1.1592795F, 1.1565502F, 1.1538175F, 1.1510816F, 1.1483423F, 1.1455996F, 1.1428535F, 1.140104F, 1.137351F,
            1.1345944F, 1.1318344F, 1.1290708F, 1.1263036F, 1.1235327F, 1.120758F, 1.1179798F, 1.1151977F, 1.1124117F,
            1.1096221F, 1.1068285F, 1.104031F, 1.1012295F, 1.0984241F, 1.0956147F, 1.0928011F, 1.0899835F, 1.0871617F,
            1.0843358F, 1.0815055F, 1.0786711F, 1.0758322F, 1.0729891F, 1.0701417F, 1.0672896F, 1.0644331F, 1.0615722F,
            1.0587065F, 1.0558363F, 1.0529615F, 1.0500818F, 1.0471976F, 1.0443084F, 1.0414144F, 1.0385154F, 1.0356115F,
            1.0327027F, 1.0297887F, 1.0268697F, 1.0239455F, 1.021016F, 1.0180812F, 1.0151412F, 1.0121958F, 1.0092449F,
            1.0062885F, 1.0033267F, 1.0003592F, 0.99738604F, 0.9944072F, 0.99142253F, 0.98843205F, 0.9854357F,
            0.9824334F, 0.97942495F, 0.9764105F, 0.9733899F, 0.9703631F, 0.96733F, 0.9642905F, 0.9612446F, 0.95819217F,
            0.95513326F, 0.9520677F, 0.94899535F, 0.9459163F, 0.9428304F, 0.9397375F, 0.93663764F, 0.9335306F,
            0.9304165F, 0.9272952F, 0.9241665F, 0.92103046F, 0.91788685F, 0.91473573F, 0.9115769F, 0.9084104F,
            0.90523595F, 0.9020536F, 0.89886326F, 0.8956648F, 0.89245814F, 0.8892431F, 0.8860197F, 0.8827878F,
            0.8795473F, 0.87629807F, 0.87304F, 0.8697731F, 0.86649704F, 0.8632119F, 0.8599175F, 0.85661376F, 0.8533004F,
            0.84997755F, 0.84664494F, 0.8433025F, 0.83995F, 0.8365875F, 0.83321476F, 0.8298316F, 0.82643795F,
            0.8230337F, 0.81961864F, 0.8161926F, 0.8127556F, 0.8093073F, 0.80584764F, 0.80237645F, 0.7988936F,
            0.79539883F, 0.7918921F, 0.78837323F, 0.78484195F, 0.78129816F, 0.7777417F, 0.77417225F, 0.77058977F,
            0.76699394F, 0.76338476F, 0.75976187F, 0.75612515F, 0.75247437F, 0.7488092F, 0.74512964F, 0.7414353F,
            0.737726F, 0.73400146F, 0.7302615F, 0.7265058F, 0.7227343F, 0.71894646F, 0.7151422F, 0.71132123F,
            0.70748323F, 0.70362794F, 0.699755F, 0.6958642F, 0.6919552F, 0.6880277F, 0.68408126F, 0.6801157F,
            0.67613053F, 0.67212546F, 0.6681002F, 0.6640542F, 0.6599873F, 0.6558989F, 0.6517887F, 0.64765626F,
            0.6435011F, 0.63932276F, 0.63512087F, 0.63089484F, 0.6266442F, 0.6223685F, 0.61806715F, 0.6137396F,
            0.6093853F, 0.6050037F, 0.60059416F, 0.596156F, 0.5916887F, 0.5871914F, 0.5826636F, 0.57810444F,
            0.57351315F, 0.568889F, 0.5642311F, 0.5595388F, 0.554811F, 0.55004686F, 0.54524547F, 0.5404057F,
            0.53552663F, 0.5306071F, 0.5256459F, 0.520642F, 0.515594F, 0.5105006F, 0.5053605F, 0.5001722F, 0.49493414F,
            0.48964474F, 0.48430234F, 0.4789051F, 0.4734512F, 0.46793857F, 0.46236518F, 0.45672873F, 0.45102686F,
            0.44525707F, 0.43941668F, 0.43350264F, 0.4275122F, 0.42144194F, 0.41528836F, 0.40904766F, 0.4027158F,
            0.3962884F, 0.3897607F, 0.3831276F, 0.37638345F, 0.36952224F, 0.36253726F, 0.35542122F, 0.34816602F,
            0.34076282F, 0.33320174F, 0.32547173F, 0.31756046F, 0.30945402F, 0.3011366F, 0.29259023F, 0.2837942F,
            0.27472448F, 0.26535305F, 0.25564668F, 0.2455654F, 0.23506147F, 0.22407518F, 0.2125317F, 0.20033474F,
            0.1873567F, 0.17342223F, 0.15827897F, 0.14153941F, 0.122551106F, 0.100041665F, 0.07072538F, 0.0F};

    /**
     * Returns p_a + |nextInt()| mod (p_b - p_a), a value from p_a up to but not including p_b.
     * Example: p_a = 3 and p_b = 7 give 3 + r % 4, one of 3 to 6.
     */
    public static int randomInRange(int p_a, int p_b) {
        // An empty or reversed range returns p_a, which also keeps the modulus below from dividing
        // by zero.
        if (p_b <= p_a) return p_a;
        return Math.abs(random.nextInt()) % (p_b - p_a) + p_a;
    }

    /**
     * Returns a new array holding src + (dest - src) * phi for the first three components. phi 0
     * gives src, 1 gives dest, and values outside [0, 1] extrapolate. Example: src (0,0,0), dest
     * (2,4,6) and phi 0.5 give (1,2,3).
     */
    public static float[] lerpVector(float p_src[], float p_dest[], float p_phi) {
        float l_vector[] = new float[3];

        for (int i = 0; i < 3; i++)
            l_vector[i] = p_src[i] + (p_dest[i] - p_src[i]) * p_phi;

        return l_vector;
    }

    /**
     * Euclidean distance over the first three components. Example: (0,0,0) to (3,4,0) gives 5.
     */
    public static float vectorDistance(float p_src[], float p_dest[]) {
        return (float) Math.sqrt(
                (p_dest[0] - p_src[0]) * (p_dest[0] - p_src[0]) +
                        (p_dest[1] - p_src[1]) * (p_dest[1] - p_src[1]) +
                        (p_dest[2] - p_src[2]) * (p_dest[2] - p_src[2]));
    }

    /**
     * Converts euler angles in degrees to a quaternion.
     */
    public static float[] eulerToQuat(float p_x, float p_y, float p_z) {
        float res[] = new float[4];
        double ex, ey, ez;        // temp half euler angles
        double cr, cp, cy, sr, sp, sy, cpcy, spsy;        // temp vars in roll,pitch yaw
        ex = Math.toRadians(p_x) / 2.0;    // convert from degree to rad, and get half angles
        // ey takes half of p_z and ez takes half of p_y, so cy and sy come from the z angle and cp
        // and sp from the y angle.
        ey = Math.toRadians(p_z) / 2.0;
        ez = Math.toRadians(p_y) / 2.0;
        cy = Math.cos(ey);
        sy = Math.sin(ey);
        cr = Math.cos(ex);
        sr = Math.sin(ex);
        cp = Math.cos(ez);
        sp = Math.sin(ez);
        cpcy = cp * cy;
        spsy = sp * sy;
        // Output order is x, y, z, w, the order the other quaternion methods read. Example: all
        // angles 0 give sr = sp = sy = 0 and cosines of 1, so the result is (0, 0, 0, 1).
        res[0] = (float) (cpcy * sr + spsy * cr);
        res[1] = (float) (sp * cy * cr + cp * sy * sr);
        res[2] = (float) (cp * sy * cr - sp * cy * sr);
        res[3] = (float) (cpcy * cr - spsy * sr);

        return res;
    }

    /**
     * Returns the result of a spherical linear interpolation of `r' between the quaternions `a' and `b'.
     * The parameter `r' must be between 0 and 1.
     */
    public static float[] slerpQuat(float p_a[], float p_b[], float p_r) {
        float l_q[] = new float[4];
        double l_c = p_a[0] * p_b[0] + p_a[1] * p_b[1] + p_a[2] * p_b[2] + p_a[3] * p_b[3];

        // A negative dot product means b lies on the far hemisphere. Since q and -q give the same
        // rotation, b is negated to take the shorter arc. This also makes l_c non-negative, which
        // keeps the table index below from going negative.
        if (l_c < 0.0) {
            l_c = -l_c;
            l_q[0] = -p_b[0];
            l_q[1] = -p_b[1];
            l_q[2] = -p_b[2];
            l_q[3] = -p_b[3];
        } else {
            l_q[0] = p_b[0];
            l_q[1] = p_b[1];
            l_q[2] = p_b[2];
            l_q[3] = p_b[3];
        }

        double t1, t2;
        double theta;

        // When the cosine is within 0.001 of 1, sin(theta) is near zero and the division would be
        // unstable, so plain linear weights are used.
        if ((1.0 - l_c) > 0.001) {
            // theta comes from the table instead of acos. Here l_c lies in [0, 0.999), so the
            // index stays inside the array. Example: l_c = 0 gives index 0 and theta = pi/2.
            theta = angleTable[(int) (l_c * (angleTable.length - 1))];
            double sinTheta = Math.sin(theta);
            // Slerp weights are sin((1-r)theta)/sin(theta) and sin(r theta)/sin(theta). r = 0
            // gives t1 = 1 and t2 = 0 and returns a; r = 1 returns b or its negation.
            t1 = Math.sin((1.0 - p_r) * theta) / sinTheta;
            t2 = Math.sin((p_r) * theta) / sinTheta;
        } else {
            t1 = 1.0 - p_r;
            t2 = p_r;
        }

        // The result overwrites l_q, which held b or -b. Each line reads its own component before
        // writing it, so reusing the array never mixes components.
        l_q[0] = (float) (t1 * p_a[0] + t2 * l_q[0]);
        l_q[1] = (float) (t1 * p_a[1] + t2 * l_q[1]);
        l_q[2] = (float) (t1 * p_a[2] + t2 * l_q[2]);
        l_q[3] = (float) (t1 * p_a[3] + t2 * l_q[3]);

        return l_q;
    }

    /**
     * Converts a quaternion to euler angles, written into p_res.
     */
    public static void quatToEuler(float p_quat[], float p_res[]) {
        // Components are read in x, y, z, w order, matching eulerToQuat's output.
        float x = p_quat[0];
        float y = p_quat[1];
        float z = p_quat[2];
        float w = p_quat[3];
        double d, t1, t2, sqw, sqx, sqy, sqz, unit, f1, f3, r32, r33;
        float f2;
        sqw = w * w;
        sqx = x * x;
        sqy = y * y;
        sqz = z * z;
        unit = sqx + sqy + sqz + sqw; // if normalized is one, otherwise is correction factor
        // The sine of the angle stored in p_res[2] is 2d/unit. The test against 0.499 * unit
        // therefore checks whether that sine exceeds 0.998, where the other two angles can no
        // longer be separated.
        d = (x * y) + (z * w);
        // At the pole, only one combined angle is recoverable. p_res[1] gets twice atan2(x, w),
        // p_res[2] is fixed at 90 degrees, and p_res[0] is zeroed.
        if (d > (0.499 * unit)) {
            // singularity at north pole
            p_res[1] = (float) Math.toDegrees(2.0f * atan2Approx(x, w));
            p_res[2] = (float) Math.toDegrees(Math.PI / 2.f);
            p_res[0] = 0.f;
            return;
        }
        // Mirror of the north case: p_res[1] gets the negated angle and p_res[2] is fixed at -90
        // degrees.
        if (d < (-0.499 * unit)) {
            // singularity at south pole
            p_res[1] = (float) Math.toDegrees(-2.0f * atan2Approx(x, w));
            p_res[2] = (float) Math.toDegrees(-Math.PI / 2.f);
            p_res[0] = 0.f;
            return;
        }

        // These are the atan2 arguments for p_res[1]. atan2Approx takes y first, then x.
        t1 = (2.0f * y * w) - (2.0f * x * z);
        t2 = 1.0 - (2.0 * sqy) - (2.0 * sqz);
        f1 = atan2Approx((float) t1, (float) t2);
        // Dividing by unit corrects for a non-unit quaternion. After the pole checks, f2 lies in
        // [-0.998, 0.998], inside asinApprox's domain.
        f2 = (float) ((2.0 * d) / unit);
        f3 = asinApprox(f2);


        // Example: the identity (0,0,0,1) gives t1 = 0, t2 = 1, f2 = 0, r32 = 0 and r33 = 1. Every
        // lookup then lands on the table's last entry, so all three angles are 0.
        p_res[1] = (float) Math.toDegrees(f1);
        p_res[2] = (float) Math.toDegrees(f3);

        r32 = (2.0f * x * w) - (2.0f * y * z);
        r33 = 1.0 - (2.0 * sqx) - (2.0 * sqz);
        f1 = atan2Approx((float) r32, (float) r33);
        p_res[0] = (float) Math.toDegrees(f1);
    }

    /**
     * Returns the product of two quaternions.
     */
    public static float[] multiplyQuat(float p_q1[], float p_q2[]) {
        // Hamilton product q1 * q2 with w at index 3. Order matters: swapping the arguments
        // generally changes the result. Example: q1 = (0,0,0,1) returns q2's values unchanged.
        float res[] = new float[4];

        res[0] = ((p_q1[3] * p_q2[0]) + (p_q1[0] * p_q2[3]) + (p_q1[1] * p_q2[2]) - (p_q1[2] * p_q2[1]));
        res[1] = ((p_q1[3] * p_q2[1]) - (p_q1[0] * p_q2[2]) + (p_q1[1] * p_q2[3]) + (p_q1[2] * p_q2[0]));
        res[2] = ((p_q1[3] * p_q2[2]) + (p_q1[0] * p_q2[1]) - (p_q1[1] * p_q2[0]) + (p_q1[2] * p_q2[3]));
        res[3] = ((p_q1[3] * p_q2[3]) - (p_q1[0] * p_q2[0]) - (p_q1[1] * p_q2[1]) - (p_q1[2] * p_q2[2]));

        return res;
    }

    /**
     * Finds intersection of two line segments, given two float[2] endpoints.
     * @param p_seg1 line segment 1
     * @param p_seg2 line segment 2
     * @param p_result location of intersection, if found. Left unchanged otherwise
     * @return true if the segments intersect.
     */
    public static boolean segmentIntersect(float[][] p_seg1, float[][] p_seg2, float[] p_result) {
        // Only indexes 0 and 1 of each endpoint are read, so longer points are tested in their
        // first two coordinates.
        float x1 = p_seg1[0][0];
        float x2 = p_seg1[1][0];
        float x3 = p_seg2[0][0];
        float x4 = p_seg2[1][0];
        float y1 = p_seg1[0][1];
        float y2 = p_seg1[1][1];
        float y3 = p_seg2[0][1];
        float y4 = p_seg2[1][1];

        // handle parallel cases
        // if ua and ub are not computable, return false
        float ua, ub, den;
        float dx1, dx2, dx3, dy1, dy2, dy3;
        // dx2 and dy2 run from segment 2's end to its start, and dx3 and dy3 run from segment 1's
        // start to segment 2's start. These signs fit the determinant forms used for den, ua and
        // ub.
        dx1 = x2 - x1;
        dx2 = x3 - x4;
        dx3 = x3 - x1;
        dy1 = y2 - y1;
        dy2 = y3 - y4;
        dy3 = y3 - y1;

        // precomputed values
        den = (dx1 * dy2) - (dy1 * dx2);
        // An exact zero determinant means the lines are parallel or collinear. Overlapping
        // collinear segments also return false here, and p_result is left unchanged.
        if (den == 0.0f) { // parallel
            return false;
        }

        // ua is the fraction along segment 1 where the lines cross, and ub the fraction along
        // segment 2. Example: (0,0)-(2,2) against (0,2)-(2,0) gives den = 8, ua = 4/8 = 0.5 and ub
        // = 0.5, so the point is (1,1).
        ua = ((dx3 * dy2) - (dy3 * dx2)) / den;
        ub = ((dx1 * dy3) - (dy1 * dx3)) / den;

        // Both bounds are inclusive, so segments that only touch at an endpoint count as
        // intersecting.
        if (((0 <= ua) && (ua <= 1)) && ((0 <= ub) && (ub <= 1))) { // segments intersect
            // find intersection point
            p_result[0] = ((x1 * (1.f - ua)) + (x2 * ua));
            p_result[1] = ((y1 * (1.f - ua)) + (y2 * ua));
            return true;
        }
        return false;
    }

    /**
     * Creates a new point that is an offset of the given point `p_point', in the direction of the forward axis.
     * The forward axis (0, 0, -1) is rotated by p_quat and scaled by p_amount.
     * @return new point resulting from offset of p_point
     */
    public static float[] offsetByForward(float p_point[], float[] p_quat, float p_amount) {
        float[] offsetPoint = new float[3];
        Transform m = new Transform();
        m.setIdentity();
        m.postRotateQuat(p_quat[0], p_quat[1], p_quat[2], p_quat[3]);
        // Transform.transform works on 4-component vectors and rewrites them in place. With w = 1
        // and only a rotation in the matrix, the result is the rotated direction.
        float[] forward = {0.f, 0.f, -1.f, 1.f};
        m.transform(forward);
        // Example: quaternion (0,0,0,1) and amount 2 leave forward as (0,0,-1), so (x,y,z) becomes
        // (x, y, z - 2).
        offsetPoint[0] = p_point[0] + (forward[0] * p_amount);
        offsetPoint[1] = p_point[1] + (forward[1] * p_amount);
        offsetPoint[2] = p_point[2] + (forward[2] * p_amount);
        return offsetPoint;
    }

    /**
     * Computes the corners of the camera frustum projected onto the x-z plane.
     * @param p_cameraPos 1x3 float array == 3d position of the camera
     * @param p_cameraQuat 1x4 float array == orientation of the camera
     * @param p_cameraFov float == camera field of view
     * @param p_zNear float == camera near clipping plane
     * @param p_zFar float == camera far clipping plane
     * @return 4x2 float array of the x,z coordinates of the frustum corners, or null if position or orientation is missing
     */
    public static float[][] frustumCorners(float[] p_cameraPos, float[] p_cameraQuat, float p_cameraFov, float p_zNear, float p_zFar) {
        // A missing position or orientation returns null instead of corners, so callers must check
        // the result.
        if ((p_cameraPos == null) || (p_cameraQuat == null)) return null;

        // halfHeight is tan(fov/2), the sideways offset per unit of depth, and is applied on x.
        // Example: fov 90 gives 1, so at zNear = 1 the near corners sit at x = -1 and x = 1.
        float halfHeight = (float) Math.tan(Math.toRadians(p_cameraFov / 2.f));

        float[][] corners = new float[4][4];

        // Corners are in camera space, looking down -z: near-left, far-left, far-right,
        // near-right. Each has y = 0 and w = 1, so the camera transform's translation applies.
        corners[0] = new float[]{-p_zNear * halfHeight, 0, -p_zNear, 1};
        corners[1] = new float[]{-p_zFar * halfHeight, 0, -p_zFar, 1};
        corners[2] = new float[]{p_zFar * halfHeight, 0, -p_zFar, 1};
        corners[3] = new float[]{p_zNear * halfHeight, 0, -p_zNear, 1};


        Orientation camo = new Orientation();
        // The Transform built from the camera position and quaternion is then applied to each
        // corner.
        camo.setPositionAndQuaternion(p_cameraPos, p_cameraQuat);

        Transform t = camo.getTransform();

        float[][] res = new float[4][2];

        for (int i = 0; i < 4; i++) {
            // transform rewrites corners[i] in place. Keeping only x and z, and dropping y and w,
            // gives the footprint on the x-z plane.
            t.transform(corners[i]);
            res[i][0] = corners[i][0];
            res[i][1] = corners[i][2];
        }

        return res;

    }

    /**
     * @param p_point the x,y(,z) coordinates of the point
     * @param p_polyVec a matrix of the x,y(,z) coordinates of the points of the polygon, in counterclockwise order
     * @return true if p_point is inside the polygon
     */
    public static boolean isPointInPolygon(float p_point[], float p_polyVec[][]) {
        // Each edge from vertex i to i + 1, closing back to vertex 0, must have the point on its
        // isLeftOfEdge side. This holds for convex polygons wound counterclockwise. Points on an
        // edge count as inside, because isLeftOfEdge accepts zero.
        if (p_polyVec.length == 4) {
            if (isLeftOfEdge(p_polyVec[0], p_polyVec[1], p_point) &&
                    isLeftOfEdge(p_polyVec[1], p_polyVec[2], p_point) &&
                    isLeftOfEdge(p_polyVec[2], p_polyVec[3], p_point) &&
                    isLeftOfEdge(p_polyVec[3], p_polyVec[0], p_point)) {
                return true;
            } else {
                return false;
            }
        } else if (p_polyVec.length == 3) {
            if (isLeftOfEdge(p_polyVec[0], p_polyVec[1], p_point) &&
                    isLeftOfEdge(p_polyVec[1], p_polyVec[2], p_point) &&
                    isLeftOfEdge(p_polyVec[2], p_polyVec[0], p_point)) {
                return true;
            } else {
                return false;
            }
        } else if (p_polyVec.length > 4) {
            for (int i = 0; i < p_polyVec.length; i++) {
                // The last index checks the closing edge. Reaching it means every earlier edge
                // passed, so that edge alone decides the result.
                if (i == (p_polyVec.length - 1)) {
                    if (isLeftOfEdge(p_polyVec[p_polyVec.length - 1], p_polyVec[0], p_point)) return true;
                } else if (!isLeftOfEdge(p_polyVec[i], p_polyVec[i + 1], p_point)) {
                    return false;
                }
            }
            // only reached when the closing edge fails
            return false;
        }
        // Fewer than three vertices never contain a point.
        return false;
    }

    /**
     * Only edges 0→1 and 2→3 are tested. With corners ordered as frustumCorners returns them,
     * these are the left and right sides. Points nearer than the near edge or beyond the far edge
     * can still pass.
     */
    public static boolean isBetweenEdges(float[] p_point, float[][] p_corners) {
        if (isLeftOfEdge(p_corners[0], p_corners[1], p_point)
                && isLeftOfEdge(p_corners[2], p_corners[3], p_point)) return true;
        return false;
    }

    /**
     * @return true if p_c is to the left of the line formed by p_a and p_b. False otherwise.
     */
    public static boolean isLeftOfEdge(float[] p_a, float[] p_b, float[] p_c) {
        // The expression is the negated 2D cross product of (b - a) and (c - a). A value of 0 or
        // less means c is left of a→b with y up, or on the line. Example: a = (0,0), b = (1,0) and
        // c = (0,1) give 0*0 - 1*1 = -1, so the result is true.
        if (((p_b[1] - p_a[1]) * (p_c[0] - p_a[0]) - (p_c[1] - p_a[1]) * (p_b[0] - p_a[0])) <= 0) return true;
        return false;
    }

    /**
     * Table-based approximation of atan2.
     */
    private static float atan2Approx(float p_y, float p_x) {
        // The index (length-1)/sqrt(1 + (y/x)^2) equals (length-1) times |cos|, so the table entry
        // is the reference angle |atan(y/x)| in [0, pi/2]. The branches place it by quadrant: pi -
        // a, pi + a, a or -a. Results thus span about (-pi/2, 3pi/2). When x = 0, the ratio
        // becomes infinite, the index becomes 0, and the result is ±pi/2 by the sign of y.
        if ((p_y > 0) && (p_x < 0))
            return ((float) (Math.PI) - angleTable[(int) ((angleTable.length - 1) / Math.sqrt(1 + ((p_y * p_y) / (p_x * p_x))))]);
        else if ((p_y < 0) && (p_x < 0))
            return ((float) (Math.PI) + angleTable[(int) ((angleTable.length - 1) / Math.sqrt(1 + ((p_y * p_y) / (p_x * p_x))))]);
        else if ((p_y / p_x) >= 0)
            return angleTable[(int) ((angleTable.length - 1) / Math.sqrt(1 + ((p_y * p_y) / (p_x * p_x))))];
        else
            return -angleTable[(int) ((angleTable.length - 1) / Math.sqrt(1 + ((p_y * p_y) / (p_x * p_x))))];
    }

    /**
     * Arcsine of p_n from the angle table, which holds arccosines, keeping the sign of p_n.
     */
    public static float asinApprox(float p_n) {
        // sqrt(1 - n^2) is the cosine of asin(n), so the table entry is asin(|n|), and the sign of
        // n is then restored. Example: n = 1 gives index 0 and pi/2, and n = 0 gives the last
        // entry, 0. p_n must stay within [-1, 1].
        float angle = angleTable[(int) (Math.sqrt(1.f - (p_n * p_n)) * (angleTable.length - 1))];
        if (p_n < 0)
            return -angle;
        else
            return angle;
    }
}
