/*
 * Builds and draws a textured airplane from six meshes. The geometry is generated in code: a
 * stretched dome, a flattened bulge, a tapering fuselage with two side tubes, two wedge solids and
 * two flat outlined plates, plus one cylinder mesh that is drawn twice. The constructor fills each
 * TriangleMesh once through the four build methods, and each of those ends with its mesh's build
 * call. At draw time, draw or drawBack turns the bound item's position, heading and, for an
 * Aircraft, pitch and roll into a model-view matrix. It then passes that matrix to drawParts or
 * drawShadowParts, which place every part with cumulative translations. load and setParent are
 * forwarded to all six meshes, while getParent reads back only the nose mesh's parent.
 */
package com.zalbenor.airhero.render;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.zalbenor.airhero.item.Aircraft;
import com.zalbenor.airhero.item.BasicItem;
import com.zalbenor.airhero.mesh.CylinderMesh;
import com.zalbenor.airhero.mesh.TriangleMesh;
import com.zalbenor.airhero.mesh.TriangleMesh.Triangle;
import com.zalbenor.airhero.mesh.TriangleMesh.Vector2;
import com.zalbenor.airhero.mesh.TriangleMesh.Vector3;
import com.zalbenor.airhero.render2.GlResource;

import javax.microedition.khronos.opengles.GL10;

/**
 * Overrides every Drawable2 method used here; item is the only input that changes between frames.
 */
public class PlaneModel implements Drawable2 {

    /**
     * Each part mesh receives exactly one bitmap in the constructor and is filled by one build
     * method.
     */
    private TriangleMesh noseMesh;
    private TriangleMesh cockpitMesh;
    private TriangleMesh bodyMesh;
    private TriangleMesh tailMesh;
    private TriangleMesh wingMesh;
    /**
     * A single mesh instance that drawParts and drawShadowParts draw at two offsets.
     */
    private CylinderMesh cylinder;

    /**
     * When null, the plane is drawn at the origin in its default pose.
     */
    private BasicItem item;

    public PlaneModel(Bitmap outsideBitmap, Bitmap insideBitmap, Bitmap bottomBitmap, Bitmap tailBitmap, Bitmap wingBitmap) {
        // bottomBitmap is shared by the fuselage mesh and by all three bitmap arguments of the
        // cylinder.
        noseMesh = new TriangleMesh(outsideBitmap);
        cockpitMesh = new TriangleMesh(insideBitmap);
        bodyMesh = new TriangleMesh(bottomBitmap);
        tailMesh = new TriangleMesh(tailBitmap);
        wingMesh = new TriangleMesh(wingBitmap);

        cylinder = new CylinderMesh(0.1f, 3.5f, 16, bottomBitmap, bottomBitmap, bottomBitmap);

        // Every build method appends triangles and then calls build on its mesh, so all geometry
        // is complete before load is forwarded. Each method touches its own meshes only, so the
        // call order does not change the result.
        buildSphere();
        buildCylinder();
        buildTail();
        buildWings();
    }

    /**
     * Mutates MVMatrix in place. Each translate composes onto the previous one, so every offset
     * below is relative to the last, and the caller's array no longer holds the item transform
     * afterwards.
     */
    public void drawParts(GL10 gl10, float[] MVMatrix) {
        // Rotating -90° about x sends mesh +y to model -z and mesh +z to model +y, so parts laid
        // out along y point forward along -z and their z thickness faces up.
        Matrix.rotateM(MVMatrix, 0, -90, 1, 0, 0);

        // Fuselage vertices span mesh y 1.66 to 8.3, so after the net -4.15 shift below, its far
        // end sits at 4.15, exactly where this offset puts the dome's base at y = 0.
        Matrix.translateM(MVMatrix, 0, 0, 4.15f, 0);
        noseMesh.drawInGroup(gl10, MVMatrix);
        cockpitMesh.drawInGroup(gl10, MVMatrix);

        // -8.3 undoes the +4.15 and goes 4.15 further, so the fuselage, plates and wedges share an
        // origin 4.15 below the matrix origin along mesh y.
        Matrix.translateM(MVMatrix, 0, 0, -8.3f, 0);
        bodyMesh.drawInGroup(gl10, MVMatrix);
        tailMesh.drawInGroup(gl10, MVMatrix);
        wingMesh.drawInGroup(gl10, MVMatrix);


        // Lands at x = -1 and y = -4.15 + 3.5 = -0.65; the next translate moves +2 to x = +1, so
        // the two cylinder copies sit symmetrically about the centre line.
        Matrix.translateM(MVMatrix, 0, -1.0f, 5f - 1.5f, 0);
        cylinder.drawInGroup(gl10, MVMatrix);
        Matrix.translateM(MVMatrix, 0, 2.0f, 0f, 0f);
        cylinder.drawInGroup(gl10, MVMatrix);
    }

    @Override
    public void load(GL10 gl10) {
        // Forwards to all six meshes; the cylinder is loaded once even though it is drawn twice.
        noseMesh.load(gl10);
        cockpitMesh.load(gl10);
        bodyMesh.load(gl10);
        tailMesh.load(gl10);
        wingMesh.load(gl10);
        cylinder.load(gl10);
    }

    @Override
    public void draw(GL10 gl10) {
        // A fresh identity matrix per call keeps drawParts' in-place changes from carrying over
        // between frames.
        float[] mvMatrix = new float[16];

        Matrix.setIdentityM(mvMatrix, 0);

        // A destroyed item draws nothing; other item types still get position and heading, but
        // only an Aircraft adds pitch and roll.
        if (item != null) {
            if (item.isDestroyed()) {
                return;
            }

            // translateM and rotateM post-multiply, so vertices receive these steps in reverse
            // order: part offsets, the -90° x turn, roll, pitch, heading, then the item position.
            Matrix.translateM(mvMatrix, 0, item.getPosX(), item.getPosY(), item.getPosZ());
            // Heading is in radians and rotateM takes degrees. The +90 about -y makes heading 0
            // point the nose (model -z) along world +x, and heading π/2 gives 180°, which points
            // it along +z.
            Matrix.rotateM(mvMatrix, 0, (float) (item.getHeading() * 180.0 / Math.PI + 90), 0, -1, 0);
            if (item instanceof Aircraft) {
                Aircraft aircraft = (Aircraft) item;
                // Pitch turns about model x, the axis across the wedges; roll turns about -z, the
                // nose direction, so roll spins the plane about its own length.
                Matrix.rotateM(mvMatrix, 0, (float) (aircraft.getPitch() * 180.0 / Math.PI), 1, 0, 0);
                Matrix.rotateM(mvMatrix, 0, (float) (aircraft.getRoll() * 180.0 / Math.PI), 0, 0, -1);
            }
        }

        drawParts(gl10, mvMatrix);
    }

    /**
     * The same item transform as draw, but the parts are drawn through the drawShadowInGroup calls.
     */
    @Override
    public void drawBack(GL10 gl10) {
        // Built from scratch for the same reason as in draw, because drawShadowParts also edits
        // the array in place.
        float[] mvMatrix = new float[16];

        Matrix.setIdentityM(mvMatrix, 0);

        // The null and destroyed rules match draw, so a destroyed item is skipped by both passes.
        if (item != null) {
            if (item.isDestroyed()) {
                return;
            }

            // The transform chain is duplicated from draw; any change there must be copied here or
            // the two passes will no longer line up.
            Matrix.translateM(mvMatrix, 0, item.getPosX(), item.getPosY(), item.getPosZ());
            Matrix.rotateM(mvMatrix, 0, (float) (item.getHeading() * 180.0 / Math.PI + 90), 0, -1, 0);
            if (item instanceof Aircraft) {
                Aircraft aircraft = (Aircraft) item;
                Matrix.rotateM(mvMatrix, 0, (float) (aircraft.getPitch() * 180.0 / Math.PI), 1, 0, 0);
                Matrix.rotateM(mvMatrix, 0, (float) (aircraft.getRoll() * 180.0 / Math.PI), 0, 0, -1);
            }
        }

        drawShadowParts(gl10, mvMatrix);

    }

    @Override
    public void setParent(GlResource resource) {
        // All six meshes get the same resource, which is what lets getParent consult only one of
        // them.
        noseMesh.setParent(resource);
        cockpitMesh.setParent(resource);
        bodyMesh.setParent(resource);
        tailMesh.setParent(resource);
        wingMesh.setParent(resource);
        cylinder.setParent(resource);
    }

    /**
     * Follows drawParts step for step with the same cumulative offsets, so the two offset
     * sequences must be kept identical.
     */
    public void drawShadowParts(GL10 gl10, float[] MVMatrix) {
        Matrix.rotateM(MVMatrix, 0, -90, 1, 0, 0);

        Matrix.translateM(MVMatrix, 0, 0, 4.15f, 0);
        noseMesh.drawShadowInGroup(gl10, MVMatrix);
        cockpitMesh.drawShadowInGroup(gl10, MVMatrix);

        Matrix.translateM(MVMatrix, 0, 0, -8.3f, 0);
        bodyMesh.drawShadowInGroup(gl10, MVMatrix);
        tailMesh.drawShadowInGroup(gl10, MVMatrix);
        wingMesh.drawShadowInGroup(gl10, MVMatrix);


        Matrix.translateM(MVMatrix, 0, -1.0f, 5f - 1.5f, 0);
        cylinder.drawShadowInGroup(gl10, MVMatrix);
        Matrix.translateM(MVMatrix, 0, 2.0f, 0f, 0f);
        cylinder.drawShadowInGroup(gl10, MVMatrix);
    }

    @Override
    public GlResource getParent() {
        // The nose mesh stands in for the whole model; this holds because setParent gives every
        // mesh the same resource.
        return noseMesh.getParent();
    }

    @Override
    public void setItem(BasicItem item) {
        // Stored by reference and read on every draw, so later movement of the item shows up
        // without calling setItem again.
        this.item = item;
    }

    protected void buildCylinder() {
        // L is the length along mesh y, R the base radius, Rs the slices around and Ls the steps
        // along, giving 91 × 6 = 546 grid points per tube.
        final float L = 8.3f;
        final float R = 0.5f;
        final int Rs = 90;
        final int Ls = 5;

        int i, j;
        int index1, index2, index3;
        float angle;

        // Ring spacing along y: 8.3 / 5 = 1.66.
        float delta = L / Ls;

        // The extra column j = Rs repeats the j = 0 position at angle 2π but with u = 1 instead of
        // 0, so the texture wraps around fully; rows are stored with stride Rs + 1.
        TriangleMesh.Vector3[] vertices = new TriangleMesh.Vector3[(Rs + 1) * (Ls + 1)];
        Vector2[] texPos = new Vector2[(Rs + 1) * (Ls + 1)];
        TriangleMesh.Vector3[] lineLeft = new TriangleMesh.Vector3[(Rs + 1) * (Ls + 1)];
        TriangleMesh.Vector3[] lineRight = new TriangleMesh.Vector3[(Rs + 1) * (Ls + 1)];
        Vector2[] texLinePos = new Vector2[(Rs + 1) * (Ls + 1)];

        float po, lineScale;
        float scale1 = 1.5f;
        float scale2 = 0.5f;
        for (i = 0; i <= Ls; i++) {
            // po rises from 1 at ring 0 to 2.5 at ring 5, while lineScale falls from 1.7 to 1.2.
            // Multiplying x and dividing z by these turns each circle into an ellipse that widens
            // in x and flattens in z along the tube.
            po = scale1 / Ls * i + 1;
            lineScale = scale2 / Ls * (Ls - i) + 1.2f;
            for (j = 0; j <= Rs; j++) {
                angle = (float) ((2 * Math.PI * j) / Rs);
                float x = (float) Math.cos(angle);
                float z = (float) -Math.sin(angle);
                float y = L - delta * i;
                // y from 8.3 down to 0 maps through 0.8y + 1.66 to 8.3 down to 1.66. For example,
                // ring 5 has an x radius of 0.5 × 2.5 = 1.25 and a z radius of 0.5 / 2.5 = 0.2.
                vertices[i * (Rs + 1) + j] = new TriangleMesh.Vector3(R * x * po, 0.8f * y + 1.6600001f, R * z / po);

                // u goes once around the ring and v once along the tube.
                texPos[j + i * (Rs + 1)] = new Vector2((float) j / (float) Rs, (float) i / Ls);

                // two narrower tubes, offset to either side of the fuselage
                float cx = x * 0.3f * lineScale;
                // At ring 0 the side tubes are 0.51 wide in x and about 0.18 in z; at ring 5 they
                // are 0.36 by 0.25.
                float cz = z * 0.3f / lineScale;
                // The side tubes are centred at x = ∓0.5 and span y from 0.6 × 8.3 = 4.98 down to
                // 0, shorter than the fuselage.
                lineLeft[j + i * (Rs + 1)] = new TriangleMesh.Vector3(cx - 0.5f, y * 0.6f, cz);
                lineRight[j + i * (Rs + 1)] = new TriangleMesh.Vector3(cx + 0.5f, y * 0.6f, cz);

                texLinePos[j + i * (Rs + 1)] = new Vector2((float) j / (float) Rs, (float) i / Ls);
            }
        }


        // Each grid cell becomes two triangles, (i,j)-(i+1,j)-(i,j+1) and
        // (i+1,j)-(i+1,j+1)-(i,j+1), with the same corner order in all three loops: 2 × 5 × 90 =
        // 900 triangles per tube.
        for (i = 0; i < Ls; i++) {
            for (j = 0; j < Rs; j++) {
                index1 = i * (Rs + 1) + j;
                index2 = (i + 1) * (Rs + 1) + j;
                index3 = i * (Rs + 1) + j + 1;
                bodyMesh.addTriangle(new Triangle(vertices[index1], vertices[index2], vertices[index3],
                        texPos[index1], texPos[index2], texPos[index3]));
                index1 = (i + 1) * (Rs + 1) + j;
                index2 = (i + 1) * (Rs + 1) + j + 1;
                index3 = i * (Rs + 1) + j + 1;
                bodyMesh.addTriangle(new Triangle(vertices[index1], vertices[index2], vertices[index3],
                        texPos[index1], texPos[index2], texPos[index3]));
            }
        }

        // Same cell split for the left tube; texLinePos holds the same values as texPos.
        for (i = 0; i < Ls; i++) {
            for (j = 0; j < Rs; j++) {
                index1 = i * (Rs + 1) + j;
                index2 = (i + 1) * (Rs + 1) + j;
                index3 = i * (Rs + 1) + j + 1;
                bodyMesh.addTriangle(new Triangle(lineLeft[index1], lineLeft[index2], lineLeft[index3],
                        texLinePos[index1], texLinePos[index2], texLinePos[index3]));
                index1 = (i + 1) * (Rs + 1) + j;
                index2 = (i + 1) * (Rs + 1) + j + 1;
                index3 = i * (Rs + 1) + j + 1;
                bodyMesh.addTriangle(new Triangle(lineLeft[index1], lineLeft[index2], lineLeft[index3],
                        texLinePos[index1], texLinePos[index2], texLinePos[index3]));
            }
        }

        // Same cell split again, for the right tube.
        for (i = 0; i < Ls; i++) {
            for (j = 0; j < Rs; j++) {
                index1 = i * (Rs + 1) + j;
                index2 = (i + 1) * (Rs + 1) + j;
                index3 = i * (Rs + 1) + j + 1;
                bodyMesh.addTriangle(new Triangle(lineRight[index1], lineRight[index2], lineRight[index3],
                        texLinePos[index1], texLinePos[index2], texLinePos[index3]));
                index1 = (i + 1) * (Rs + 1) + j;
                index2 = (i + 1) * (Rs + 1) + j + 1;
                index3 = i * (Rs + 1) + j + 1;
                bodyMesh.addTriangle(new Triangle(lineRight[index1], lineRight[index2], lineRight[index3],
                        texLinePos[index1], texLinePos[index2], texLinePos[index3]));
            }
        }



        // Called once, after all 2700 triangles of the three tubes have been added.
        bodyMesh.build();
    }

    /**
     * Samples the upper half of a unit sphere on a 31 × 61 latitude-longitude grid and maps each
     * sample through two linear transforms: a stretched dome for noseMesh and a flattened, turned
     * bulge for cockpitMesh.
     */
    protected void buildSphere() {
        final float R = 1.0f;
        // That is 90° / 30 = 3° per latitude step and 360° / 60 = 6° per longitude step.
        final int LS = 30;
        final int RS = 2 * LS;

        int i, j;
        int index1, index2, index3;
        float radLat, radLon;
        double rCosLat;

        TriangleMesh.Vector3[] vertices = new TriangleMesh.Vector3[(LS + 1) * (RS + 1)];
        Vector2[] texPos = new Vector2[(LS + 1) * (RS + 1)];

        TriangleMesh.Vector3[] vertices2 = new TriangleMesh.Vector3[(LS + 1) * (RS + 1)];
        Vector2[] texPos2 = new Vector2[(LS + 1) * (RS + 1)];

        float p[] = new float[3];

        for (j = 0; j <= LS; j++) {
            // radLat runs from π/2 at j = 0 (the pole) down to 0 at j = LS (the equator), so only
            // the upper hemisphere is produced.
            radLat = (float) (Math.PI / 2 - Math.PI / 2 * j / LS);
            for (i = 0; i <= RS; i++) {
                radLon = (float) (2 * Math.PI * i / RS);
                rCosLat = Math.cos(radLat) * R;

                p[0] = (float) (rCosLat * Math.cos(radLon));   //x
                p[1] = (float) Math.sin(radLat) * R;           //y
                p[2] = (float) -(rCosLat * Math.sin(radLon));  //z
                // Halving x and z and doubling y gives a dome with base radius 0.5 and height 2,
                // with its base at y = 0.
                vertices[i + j * (RS + 1)] = new TriangleMesh.Vector3(0.5f * p[0], 2.0f * p[1], 0.5f * p[2]);
                texPos[i + j * (RS + 1)] = new Vector2((float) i / (float) RS, (float) j / LS);

                // The sphere's height p[1] becomes z = 0.4 × p[1] + 0.25, ranging from 0.25 to
                // 0.65. Its z becomes y, ranging from -2.5 to -0.5. Its x shrinks to one third and
                // is mirrored.
                vertices2[i + j * (RS + 1)] = new TriangleMesh.Vector3(-1f / 3f * p[0], 0.5f * p[2] * 2.0f - 1.5f, 0.4f * p[1] + 0.25f);
                texPos2[i + j * (RS + 1)] = new Vector2((float) i / (float) RS, (float) j / LS);
            }
        }

        // Rows use stride RS + 1, matching the layout used when filling. Each cell yields two
        // triangles per mesh, for 3600 per mesh in total.
        for (i = 0; i < LS; i++) {
            for (j = 0; j < RS; j++) {
                index1 = i * (RS + 1) + j;
                index2 = (i + 1) * (RS + 1) + j;
                index3 = i * (RS + 1) + j + 1;
                noseMesh.addTriangle(new Triangle(vertices[index1], vertices[index2], vertices[index3],
                        texPos[index1], texPos[index2], texPos[index3]));
                index1 = (i + 1) * (RS + 1) + j;
                index2 = (i + 1) * (RS + 1) + j + 1;
                index3 = i * (RS + 1) + j + 1;
                noseMesh.addTriangle(new Triangle(vertices[index1], vertices[index2], vertices[index3],
                        texPos[index1], texPos[index2], texPos[index3]));

                index1 = i * (RS + 1) + j;
                index2 = (i + 1) * (RS + 1) + j;
                index3 = i * (RS + 1) + j + 1;
                cockpitMesh.addTriangle(new Triangle(vertices2[index1], vertices2[index2], vertices2[index3],
                        texPos2[index1], texPos2[index2], texPos2[index3]));
                index1 = (i + 1) * (RS + 1) + j;
                index2 = (i + 1) * (RS + 1) + j + 1;
                index3 = i * (RS + 1) + j + 1;
                cockpitMesh.addTriangle(new Triangle(vertices2[index1], vertices2[index2], vertices2[index3],
                        texPos2[index1], texPos2[index2], texPos2[index3]));
            }
        }
        // Both meshes are finalised together once every cell has been added.
        noseMesh.build();
        cockpitMesh.build();
    }

    protected void buildWings() {

        // Corners 0/1 and 4/5 form the root edges at z = 0 (x = -0.6 and -0.4). Corners 2/3 form
        // the outer edge at z = 1.25, which is shorter in y: 0.415 to 1.245, against 0.2 to 1.66.
        TriangleMesh.Vector3[] vertices = {
                new TriangleMesh.Vector3(-0.6f, 0.2f, 0),
                new TriangleMesh.Vector3(-0.6f, 1.6600001f, 0),
                new TriangleMesh.Vector3(-0.6666667f, 0.41500002f, 1.25f),
                new TriangleMesh.Vector3(-0.6666667f, 1.2450001f, 1.25f),
                new TriangleMesh.Vector3(-0.4f, 0.2f, 0),
                new TriangleMesh.Vector3(-0.4f, 1.6600001f, 0)
        };

        // The same corner set mirrored in x, with the root pairs swapped: corner 0 here (x = 0.4)
        // mirrors corner 4 of the first wedge.
        TriangleMesh.Vector3[] vertices2 = {
                new TriangleMesh.Vector3(0.4f, 0.2f, 0),
                new TriangleMesh.Vector3(0.4f, 1.6600001f, 0),
                new TriangleMesh.Vector3(0.6666667f, 0.41500002f, 1.25f),
                new TriangleMesh.Vector3(0.6666667f, 1.2450001f, 1.25f),
                new TriangleMesh.Vector3(0.6f, 0.2f, 0),
                new TriangleMesh.Vector3(0.6f, 1.6600001f, 0)
        };

        // u is 0 on the root edges and 1 on the outer edge. v equals the corner's y, except at
        // corners 0 and 4, where it is 0 instead of 0.2.
        Vector2[] texPos = {new Vector2(0, 0), new Vector2(0, 1.6600001f), new Vector2(1, 0.41500002f), new Vector2(1, 1.2450001f),
                new Vector2(0, 0), new Vector2(0, 1.6600001f) };


        int index1, index2, index3;

        // Runs for index3 = 3 and 5. The first pass fills quad 0-1-3-2 with (3,1,0) and (0,2,3);
        // the second fills quad 2-3-5-4 with (5,3,2) and (2,4,5). Each pass applies to both
        // wedges.
        for (index3 = 3; index3 < 6; index3+=2) {
            index1 = index3 - 2;
            index2 = index3 - 3;
            wingMesh.addTriangle(new Triangle(vertices[index3], vertices[index1], vertices[index2],
                    texPos[index3], texPos[index1], texPos[index2]));
            index1 = index3 - 1;
            wingMesh.addTriangle(new Triangle(vertices[index2], vertices[index1], vertices[index3],
                    texPos[index2], texPos[index1], texPos[index3]));

            index1 = index3 - 2;
            index2 = index3 - 3;
            wingMesh.addTriangle(new Triangle(vertices2[index3], vertices2[index1], vertices2[index2],
                    texPos[index3], texPos[index1], texPos[index2]));
            index1 = index3 - 1;
            wingMesh.addTriangle(new Triangle(vertices2[index2], vertices2[index1], vertices2[index3],
                    texPos[index2], texPos[index1], texPos[index3]));

        }

        // These caps close the low-y triangle 0-2-4 and the high-y triangle 1-3-5 of each wedge.
        // All three corners use texPos[0], so each cap shows one uniform colour sampled at (0, 0).
        wingMesh.addTriangle(new Triangle(vertices[2], vertices[0], vertices[4],
                texPos[0], texPos[0], texPos[0]));
        wingMesh.addTriangle(new Triangle(vertices[1], vertices[3], vertices[5],
                texPos[0], texPos[0], texPos[0]));

        wingMesh.addTriangle(new Triangle(vertices2[2], vertices2[0], vertices2[4],
                texPos[0], texPos[0], texPos[0]));
        wingMesh.addTriangle(new Triangle(vertices2[1], vertices2[3], vertices2[5],
                texPos[0], texPos[0], texPos[0]));

        // Finalised after all 12 wedge triangles have been added.
        wingMesh.build();
    }

    protected void buildTail() {
        // Outline points come in pairs, first at the plate's thickness and then at z = 0. They
        // trace from (0, 1.494) out to x = ±4 and up to (0, 7.719), and pair 10 repeats pair 0 so
        // the wall loop closes. Thickness tapers from 0.2 on the centre line to 0.02 at x = ±4.
        TriangleMesh.Vector3[] v2 = {
                new TriangleMesh.Vector3(0, 1.494f, 0.2f),
                new TriangleMesh.Vector3(0, 1.494f, 0),
                new TriangleMesh.Vector3(-4, 1.909f, 0.02f),
                new TriangleMesh.Vector3(-4, 1.909f, 0),
                new TriangleMesh.Vector3(-4, 3.237f, 0.02f),
                new TriangleMesh.Vector3(-4, 3.237f, 0),
                new TriangleMesh.Vector3(-4.0f/3.0f, 5.229f, 0.1f),
                new TriangleMesh.Vector3(-4.0f/3.0f, 5.229f, 0),
                new TriangleMesh.Vector3(-4.0f/3.0f, 5.893f, 0.1f),
                new TriangleMesh.Vector3(-4.0f/3.0f, 5.893f, 0),
                new TriangleMesh.Vector3(0, 7.7190003f, 0.2f),
                new TriangleMesh.Vector3(0, 7.7190003f, 0),
                new TriangleMesh.Vector3(4.0f/3.0f, 5.893f, 0.1f),
                new TriangleMesh.Vector3(4.0f/3.0f, 5.893f, 0),
                new TriangleMesh.Vector3(4.0f/3.0f, 5.229f, 0.1f),
                new TriangleMesh.Vector3(4.0f/3.0f, 5.229f, 0),
                new TriangleMesh.Vector3(4, 3.237f, 0.02f),
                new TriangleMesh.Vector3(4, 3.237f, 0),
                new TriangleMesh.Vector3(4, 1.909f, 0.02f),
                new TriangleMesh.Vector3(4, 1.909f, 0),
                new TriangleMesh.Vector3(0, 1.494f, 0.2f),
                new TriangleMesh.Vector3(0, 1.494f, 0)
        };

        // v rises by one per outline point, and u selects the raised (0) or flat (1) member of
        // each pair.
        Vector2[] tex2 = {
                new Vector2(0, 0),                  //0
                new Vector2(1, 0),                  //1
                new Vector2(0, 1),                  //2
                new Vector2(1, 1),                  //3
                new Vector2(0, 2),                  //4
                new Vector2(1, 2),                  //5
                new Vector2(0, 3),                  //6
                new Vector2(1, 3),                  //7
                new Vector2(0, 4),                  //8
                new Vector2(1, 4),                  //9
                new Vector2(0, 5),                  //10
                new Vector2(1, 5),                  //11
                new Vector2(0, 6),                  //12
                new Vector2(1, 6),                  //13
                new Vector2(0, 7),                  //14
                new Vector2(1, 7),                  //15
                new Vector2(0, 8),                  //16
                new Vector2(1, 8),                  //17
                new Vector2(0, 9),                  //18
                new Vector2(1, 9),                  //19
                new Vector2(0, 10),                 //20
                new Vector2(1, 10)                  //21
        };

        int index1, index2, index3, index4;
        // index3 = 3, 5, …, 21 gives ten segments. Each joins pair (index3 - 3, index3 - 2) to
        // pair (index3 - 1, index3); for example, the first is quad 0-1-3-2, split into two
        // triangles.
        for (index3 = 3; index3 < 22; index3+=2) {
            index1 = index3 - 2;
            index2 = index3 - 3;
            tailMesh.addTriangle(new Triangle(v2[index3], v2[index1], v2[index2],
                    tex2[index3], tex2[index1], tex2[index2]));
            index1 = index3 - 1;
            tailMesh.addTriangle(new Triangle(v2[index2], v2[index1], v2[index3],
                    tex2[index2], tex2[index1], tex2[index3]));
        }

        // Raised points in outline order: the even entries of v2 without the closing duplicate.
        TriangleMesh.Vector3[] v1 = {
                new TriangleMesh.Vector3(0, 1.494f, 0.2f),
                new TriangleMesh.Vector3(-4, 1.909f, 0.02f),
                new TriangleMesh.Vector3(-4, 3.237f, 0.02f),
                new TriangleMesh.Vector3(-4.0f/3.0f, 5.229f, 0.1f),
                new TriangleMesh.Vector3(-4.0f/3.0f, 5.893f, 0.1f),
                new TriangleMesh.Vector3(0, 7.7190003f, 0.2f),
                new TriangleMesh.Vector3(4.0f/3.0f, 5.893f, 0.1f),
                new TriangleMesh.Vector3(4.0f/3.0f, 5.229f, 0.1f),
                new TriangleMesh.Vector3(4, 3.237f, 0.02f),
                new TriangleMesh.Vector3(4, 1.909f, 0.02f),
        };

        // The same ten points flattened to z = 0.
        TriangleMesh.Vector3[] v0 = {
                new TriangleMesh.Vector3(0, 1.494f, 0),
                new TriangleMesh.Vector3(-4, 1.909f, 0),
                new TriangleMesh.Vector3(-4, 3.237f, 0),
                new TriangleMesh.Vector3(-4.0f/3.0f, 5.229f, 0),
                new TriangleMesh.Vector3(-4.0f/3.0f, 5.893f, 0),
                new TriangleMesh.Vector3(0, 7.7190003f, 0),
                new TriangleMesh.Vector3(4.0f/3.0f, 5.893f, 0),
                new TriangleMesh.Vector3(4.0f/3.0f, 5.229f, 0),
                new TriangleMesh.Vector3(4, 3.237f, 0),
                new TriangleMesh.Vector3(4, 1.909f, 0),
        };

        // Texture coordinates for both face fans, indexed the same way as v1 and v0.
        Vector2[] texLine = {
                new Vector2(0.5f, 0.41500002f),                  //0
                new Vector2(0, 0.83000004f),                  //1
                new Vector2(0, 2.158f),                  //2
                new Vector2(0.3f, 3.486f),                  //3
                new Vector2(0.3f, 4.814f),                  //4
                new Vector2(0.5f, 6.6400003f),                  //5
                new Vector2(0.7f, 4.814f),                  //6
                new Vector2(0.7f, 3.486f),                  //7
                new Vector2(1, 2.158f),                  //8
                new Vector2(1, 0.83000004f),                  //9
        };
        // Fans out from point 0. index3 = 2…9 yields eight triangles (index3, index3 - 1, 0) on
        // the raised face and the same corners in reverse order on the flat face, so the two faces
        // are wound oppositely.
        for (index3 = 2; index3 < 10; index3++) {
            index1 = index3 - 1;
            tailMesh.addTriangle(new Triangle(v1[index3], v1[index1], v1[0],
                    texLine[index3], texLine[index1], texLine[0]));
            tailMesh.addTriangle(new Triangle(v0[index1], v0[index3], v0[0],
                    texLine[index1], texLine[index3], texLine[0]));
        }

        // Second outline, again as raised/flat pairs. It runs from (0, 1.826) out to x = ±2 and
        // down to y = -0.332, with a notch rising to (±0.8, 0.166), and pair 9 repeats pair 0.
        TriangleMesh.Vector3[] v3 = {
                new TriangleMesh.Vector3(0, 1.8260001f, 0.2f),
                new TriangleMesh.Vector3(0, 1.8260001f, 0),
                new TriangleMesh.Vector3(2, 0.99600005f, 0.02f),
                new TriangleMesh.Vector3(2, 0.99600005f, 0),
                new TriangleMesh.Vector3(2, -0.33200002f, 0.02f),
                new TriangleMesh.Vector3(2, -0.33200002f, 0),
                new TriangleMesh.Vector3(1.336f, -0.33200002f, 0.02f),
                new TriangleMesh.Vector3(1.336f, -0.33200002f, 0),
                new TriangleMesh.Vector3(0.8f, 0.16600001f, 0.06666667f),
                new TriangleMesh.Vector3(0.8f, 0.16600001f, 0),
                new TriangleMesh.Vector3(-0.8f, 0.16600001f, 0.06666667f),
                new TriangleMesh.Vector3(-0.8f, 0.16600001f, 0),
                new TriangleMesh.Vector3(-1.336f, -0.33200002f, 0.02f),
                new TriangleMesh.Vector3(-1.336f, -0.33200002f, 0),
                new TriangleMesh.Vector3(-2, -0.33200002f, 0.02f),
                new TriangleMesh.Vector3(-2, -0.33200002f, 0),
                new TriangleMesh.Vector3(-2, 0.99600005f, 0.02f),
                new TriangleMesh.Vector3(-2, 0.99600005f, 0),
                new TriangleMesh.Vector3(0, 1.8260001f, 0.2f),
                new TriangleMesh.Vector3(0, 1.8260001f, 0)
        };

        // Raised points of the second outline in order, ten entries ending back at (0, 1.826).
        TriangleMesh.Vector3[] v31 = {
                new TriangleMesh.Vector3(0, 1.8260001f, 0.2f),
                new TriangleMesh.Vector3(2, 0.99600005f, 0.02f),
                new TriangleMesh.Vector3(2, -0.33200002f, 0.02f),
                new TriangleMesh.Vector3(1.336f, -0.33200002f, 0.02f),
                new TriangleMesh.Vector3(0.8f, 0.16600001f, 0.06666667f),
                new TriangleMesh.Vector3(-0.8f, 0.16600001f, 0.06666667f),
                new TriangleMesh.Vector3(-1.336f, -0.33200002f, 0.02f),
                new TriangleMesh.Vector3(-2, -0.33200002f, 0.02f),
                new TriangleMesh.Vector3(-2, 0.99600005f, 0.02f),
                new TriangleMesh.Vector3(0, 1.8260001f, 0.02f)
        };

        // The same ten outline points at z = 0.
        TriangleMesh.Vector3[] v30 = {
                new TriangleMesh.Vector3(0, 1.8260001f, 0),
                new TriangleMesh.Vector3(2, 0.99600005f, 0),
                new TriangleMesh.Vector3(2, -0.33200002f, 0),
                new TriangleMesh.Vector3(1.336f, -0.33200002f, 0),
                new TriangleMesh.Vector3(0.8f, 0.16600001f, 0),
                new TriangleMesh.Vector3(-0.8f, 0.16600001f, 0),
                new TriangleMesh.Vector3(-1.336f, -0.33200002f, 0),
                new TriangleMesh.Vector3(-2, -0.33200002f, 0),
                new TriangleMesh.Vector3(-2, 0.99600005f, 0),
                new TriangleMesh.Vector3(0, 1.8260001f, 0)
        };

        // Wall texture coordinates, one v step per outline point, as for the first plate.
        Vector2[] tex3 = {
                new Vector2(0, 0),                  //0
                new Vector2(1, 0),                  //1
                new Vector2(0, 1),                  //2
                new Vector2(1, 1),                  //3
                new Vector2(0, 2),                  //4
                new Vector2(1, 2),                  //5
                new Vector2(0, 3),                  //6
                new Vector2(1, 3),                  //7
                new Vector2(0, 4),                  //8
                new Vector2(1, 4),                  //9
                new Vector2(0, 5),                  //10
                new Vector2(1, 5),                  //11
                new Vector2(0, 6),                  //12
                new Vector2(1, 6),                  //13
                new Vector2(0, 7),                  //14
                new Vector2(1, 7),                  //15
                new Vector2(0, 8),                  //16
                new Vector2(1, 8),                  //17
                new Vector2(0, 9),                  //18
                new Vector2(1, 9)                  //19
        };

        // Each v is the point's y minus 0.166. For example, 0.996 gives 0.83, and the notch points
        // at 0.166 give 0.
        Vector2[] texLine2 = {
                new Vector2(0, 1.6600001f),                  //0
                new Vector2(2, 0.83000004f),                  //1
                new Vector2(2, -0.49800003f),                  //2
                new Vector2(0.67199993f, -0.49800003f),                  //3
                new Vector2(0.8f, 0),                  //4
                new Vector2(-0.8f, 0),                  //5
                new Vector2(-0.67199993f, -0.49800003f),                  //6
                new Vector2(-2, -0.49800003f),                  //7
                new Vector2(-2, 0.83000004f),                  //8
                new Vector2(0, 1.6600001f),                  //9
        };


        // index3 = 3…19 gives nine wall segments, split the same way as the first plate's walls.
        for (index3 = 3; index3 < 20; index3+=2) {
            index1 = index3 - 2;
            index2 = index3 - 3;
            tailMesh.addTriangle(new Triangle(v3[index3], v3[index1], v3[index2],
                    tex3[index3], tex3[index1], tex3[index2]));
            index1 = index3 - 1;
            tailMesh.addTriangle(new Triangle(v3[index2], v3[index1], v3[index3],
                    tex3[index2], tex3[index1], tex3[index3]));
        }

        // each step fills one segment on each side, mirrored around index 5
        for (index3 = 1; index3 < 5; index3++) {
            // index3 = 1 yields (1, 0, 4) around point 4 on the +x half and (9, 8, 5) around point
            // 5 on the -x half; v30 receives the same corners in reverse order.
            index1 = index3 - 1;
            tailMesh.addTriangle(new Triangle(v31[index3], v31[index1], v31[4],
                    texLine2[index3], texLine2[index1], texLine2[4]));
            index2 = 10 - index3;
            index4 = index2 - 1;
            tailMesh.addTriangle(new Triangle(v31[index2], v31[index4], v31[5],
                    texLine2[index2], texLine2[index4], texLine2[5]));
            tailMesh.addTriangle(new Triangle(v30[index1], v30[index3], v30[4],
                    texLine2[index1], texLine2[index3], texLine2[4]));
            tailMesh.addTriangle(new Triangle(v30[index4], v30[index2], v30[5],
                    texLine2[index4], texLine2[index2], texLine2[5]));
        }

        // Closes the middle strip between the two fans with triangle 0-5-4, again reversed for the
        // flat face.
        tailMesh.addTriangle(new Triangle(v31[0], v31[5], v31[4],
                texLine2[0], texLine2[5], texLine2[4]));
        tailMesh.addTriangle(new Triangle(v30[0], v30[4], v30[5],
                texLine2[0], texLine2[4], texLine2[5]));

        // Finalised once the walls and both faces of both plates are in.
        tailMesh.build();

    }


}
