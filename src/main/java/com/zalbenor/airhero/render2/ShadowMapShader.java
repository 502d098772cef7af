/*
 * Renders with shadow mapping and fog in two passes over shared state. For the depth pass the
 * caller runs bindDepth(), then setCamera() with the light's matrices, then applyDepthMatrix() per
 * object. For the shadow pass it runs bind(), setFrameData() with the camera matrices, light data
 * and the depth texture, then applyMatrix() per object; the listener binds vertex data in both
 * passes using the locations passed to it. unbind() clears both init flags so the next pass looks
 * its locations up again, and onSurfaceCreated() deletes and recompiles both programs.
 */
package com.zalbenor.airhero.render2;

import android.opengl.GLES30;

import com.zalbenor.airhero.render.Drawable2.Offset3;
import com.zalbenor.airhero.render.Drawable2.Vector3;

import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Two GL programs in one object: the depth program renders from the light's view, and the shadow
 * program samples that depth texture while drawing lit, fogged geometry. load() must run on the GL
 * thread before bind() or bindDepth().
 */
public class ShadowMapShader implements ParticleProgram {
    /**
     * Passes the clip-space position to the fragment shader, which divides z by w there so the
     * depth is computed per pixel rather than interpolated after division.
     */
    protected String depthVertexSource =
            "precision highp float;" +
            "uniform mat4 uProjMatrix;" +
            "uniform mat4 uViewMatrix;" +
            "uniform mat4 uModelMatrix;" +
            "attribute vec3 aPosition;" +
            "varying vec4 vPosition;" +
            "void main()" +
            "{" +
            "    gl_Position=uProjMatrix*uViewMatrix*uModelMatrix*vec4(aPosition,1);" +
            "    vPosition = gl_Position;" +
            "}";

    /**
     * Writes the light-view depth, mapped to [0, 1] as the shadow pass maps its own, into the
     * color. The red channel is read back as depth by the shadow pass, so the two shaders must
     * agree on which channel holds depth.
     */
    protected String depthFragmentSource =
            "precision highp float;" +
            "varying vec4 vPosition;" +
            "void main()" +
            "{" +
            "   float depth = vPosition.z / vPosition.w * 0.5 + 0.5;" +
            "   gl_FragColor = vec4(depth, depth, depth, 1.0);" +
            "}";

    /**
     * Fog uses the length of the view-space position, e.g. with start 10, end 45 and density 0.5 a
     * point 30 units away gets (30 - 10) / 35 * 0.5, about 0.29. vTexCoord repeats the depth pass
     * transform so the fragment shader can find the same point in the light's depth map. Lighting
     * uses fixed ambient 0.4, diffuse 0.7 and specular 0.3 with shininess 10; the normal is
     * carried through the model matrix by transforming position plus normal and subtracting the
     * transformed position.
     */
    protected String shadowVertexSource =
            "precision highp float;" +
            "uniform mat4 uProjMatrix;" +
            "uniform mat4 uProjLightMatrix;" +
            "uniform mat4 uViewMatrix;" +
            "uniform mat4 uLightMatrix;" +
            "uniform mat4 uModelMatrix;" +
            "uniform vec3 uLightLocation;" +
            "uniform vec3 uCamera;" +
            "uniform float uFogDensity;" +
            "uniform float uFogStart;" +
            "uniform float uFogEnd;" +
            "attribute vec3 aPosition;" +
            "attribute vec3 aNormal;" +
            "attribute vec2 aCoordinate;" +
            "varying vec2 vCoordinate;" +
            "varying vec4 vTexCoord;" +
            "varying vec4 ambient;" +
            "varying vec4 diffuse;" +
            "varying vec4 specular;" +
            "varying vec3 vFogIntensity;" +
            "void pointLight(" +
            "     in vec3 normal," +
            "     inout vec4 ambient," +
            "     inout vec4 diffuse," +
            "     inout vec4 specular," +
            "     in vec3 lightLocation," +
            "     in vec4 lightAmbient," +
            "     in vec4 lightDiffuse," +
            "     in vec4 lightSpecular" +
            " ) {" +
            "    ambient=lightAmbient; " +
            "    vec3 normalTarget=aPosition+normal; " +
            "    vec3 newNormal=(uModelMatrix*vec4(normalTarget,1)).xyz-(uModelMatrix*vec4(aPosition,1)).xyz;" +
            "    newNormal=normalize(newNormal); " +
            "    vec3 eye= uCamera-(uModelMatrix*vec4(aPosition,1)).xyz; " +
            "    vec3 vp= lightLocation-(uModelMatrix*vec4(aPosition,1)).xyz; " +
            "    float distance= dot(vp,vp); " +
            "    eye=normalize(eye);" +
            "    vp=normalize(vp);" +
            "    vec3 halfVector=vp+eye; " +
            "    halfVector=normalize(halfVector);" +
            "    float shininess=10.0; " +
            "    float nDotViewPosition=max(0.0,dot(newNormal,vp)); " +
            "    diffuse=lightDiffuse*nDotViewPosition; " +
            "    float nDotViewHalfVector=max(0.0,dot(newNormal,halfVector)); " +
            "    float powerFactor=max(0.0,pow(nDotViewHalfVector,shininess)); " +
            "    specular=lightSpecular*powerFactor; " +
            "} " +
            "void main()" +
            "{" +
            "    gl_Position=uProjMatrix*uViewMatrix*uModelMatrix*vec4(aPosition,1);" +
            "    vCoordinate=aCoordinate;" +
            "    vec4 ambientTemp, diffuseTemp, specularTemp; " +
            "    vec3 viewPos = vec3(uViewMatrix*uModelMatrix*vec4(aPosition,1));" +
            "    float eyeDist = length(viewPos);" +
            "    float fogIntensity=1.0;" +
            "    fogIntensity=(eyeDist-uFogStart)/(uFogEnd-uFogStart)*uFogDensity;" +
            "    fogIntensity=clamp(fogIntensity,0.0,1.0);" +
            "    vFogIntensity=vec3(fogIntensity,fogIntensity,fogIntensity);" +
            "    vTexCoord = uProjLightMatrix*uLightMatrix*uModelMatrix*vec4(aPosition,1);" +
            "    pointLight(normalize(aNormal), ambientTemp, diffuseTemp, specularTemp, uLightLocation," +
            " vec4(0.4,0.4,0.4,1.0), vec4(0.7,0.7,0.7,1.0), vec4(0.3,0.3,0.3,1.0)); " +
            "    ambient=ambientTemp; " +
            "    diffuse=diffuseTemp; " +
            "    specular=specularTemp; " +
            "}";

    /**
     * ShadowCalculation maps the light-space point to [0, 1] like the depth pass, subtracts a
     * small bias to limit self-shadowing, and samples a 3 by 3 block of neighbors one texel apart
     * in a 2048 by 2048 map. Each of the nine samples adds 0 or 1 and the sum is divided by 18, so
     * shadow lies in [0, 0.5] and fully shadowed points keep half their diffuse and specular
     * light. Points outside the light's volume get no shadow, and output alpha is always 1.
     */
    protected String shadowFragmentSource =
            "precision highp float;" +
            "uniform sampler2D uTexture;" +
            "uniform sampler2D uDepthTex;" +
            "uniform vec3 uFogColor;" +
            "varying vec2 vCoordinate;" +
            "varying vec4 ambient;" +
            "varying vec4 diffuse;" +
            "varying vec4 specular;" +
            "varying vec4 vTexCoord;" +
            "varying vec3 vFogIntensity;" +
            "float ShadowCalculation(vec4 fragPosLightSpace) {" +
            "    vec3 projLightCoords = fragPosLightSpace.xyz / fragPosLightSpace.w;" +
            "    projLightCoords = projLightCoords * 0.5 + 0.5;" +
            "    float currentDepth = projLightCoords.z - 0.0005;" +
            "    float shadow = 0.0; " +
            "    vec2 texelSize = 1.0 / vec2(2048.0, 2048.0); " +
            "    for (int x=-1; x <= 1; ++x) {" +
            "       for (int y=-1; y <= 1; ++y) {" +
            "           float pcfDepth = texture2D(uDepthTex, projLightCoords.xy + vec2(x, y)*texelSize).r;" +
            "            shadow += currentDepth > (pcfDepth+0.0001)  ? 1.0 : 0.0;" +
            "       }" +
            "    }" +
            "   shadow = shadow/18.0;" +
            "    if (projLightCoords.z < 0.0 || projLightCoords.z > 1.0 || projLightCoords.x < 0.0 || projLightCoords.x > 1.0 || projLightCoords.y < 0.0 || projLightCoords.y > 1.0)" +
            "        shadow = 0.0;" +
            "    return shadow;" +
            "}" +
            "void main()" +
            "{" +
            "   vec4 color=texture2D(uTexture,vCoordinate);" +
            "   float shadow = ShadowCalculation(vTexCoord);" +
            "   color = color*(ambient+(1.0 - shadow)*(diffuse+specular));" +
            "   vec3 color3 = mix(vec3(color), uFogColor, vFogIntensity);" +
            "   gl_FragColor = vec4(color3, 1.0);" +
            "}";

    /**
     * Both programs share one lifetime: load() creates them together and release() deletes them
     * together.
     */
    protected int depthProgram = -1;

    protected int shadowProgram = -1;

    protected int depthVertexShaderId = -1;

    protected int depthFragmentShaderId = -1;

    protected int shadowVertexShaderId = -1;

    protected int shadowFragmentShaderId = -1;

    /**
     * Shadow program locations, valid only after bind().
     */
    protected int shadowProjMatrixLoc = -1;
    protected int shadowLightProjMatrixLoc = -1;
    protected int shadowViewMatrixLoc = -1;
    protected int shadowLightMatrixLoc = -1;
    protected int shadowModelMatrixLoc = -1;

    protected int lightLocationLoc = -1;
    protected int cameraLoc = -1;
    protected int textureLoc = -1;
    protected int depthTextureLoc = -1;
    protected int positionLoc = -1;
    protected int normalLoc = -1;
    protected int coordinateLoc = -1;

    /**
     * Depth program locations, valid only after bindDepth().
     */
    protected int depthProjMatrixLoc = -1;
    protected int depthViewMatrixLoc = -1;
    protected int depthModelMatrixLoc = -1;
    protected int depthPositionLoc = -1;

    protected int fogDensityLoc = -1;
    protected int fogStartLoc = -1;
    protected int fogEndLoc = -1;
    protected int fogColorLoc = -1;
    /**
     * Fog settings uploaded by bind(); the defaults give full fog at distance 10 + 2 * 35 = 80.
     */
    protected float fogStart = 10.0F;
    protected float fogEnd = 45.0F;
    protected float fogDensity = 0.5F;
    protected float[] fogColor={0.8f, 0.9f, 1.0f};

    protected ProgramListener callback = null;
    /**
     * These flags make bind() and bindDepth() look up locations and upload fog uniforms only once
     * per bind cycle. unbind() and release() clear them.
     */
    private boolean shadowInitialized = false;
    private boolean depthInitialized = false;

    public ShadowMapShader() {
        shadowInitialized = false;
        depthInitialized = false;
    }

    @Override
    public void applyMatrix(GL10 gl, float[] matrix) {
        // Uses the shadow program's model location, so bind() must have run; the listener then
        // gets the shadow program's attribute and sampler locations.
        GLES30.glUniformMatrix4fv(shadowModelMatrixLoc, 1, false, matrix, 0);
        if(null != callback) {
            callback.onBindAttributes(gl, textureLoc, positionLoc, normalLoc, coordinateLoc);
        }
    }

    @Override
    public void load(GL10 gl) {
        // Only the depth vertex shader id is checked, so load() either builds both programs or
        // neither.
        if(-1 != depthVertexShaderId)
            return;

        depthVertexShaderId = compileShader(GLES30.GL_VERTEX_SHADER, depthVertexSource);
        depthFragmentShaderId = compileShader(GLES30.GL_FRAGMENT_SHADER, depthFragmentSource);
        depthProgram = GLES30.glCreateProgram();
        GLES30.glAttachShader(depthProgram, depthVertexShaderId);
        GLES30.glAttachShader(depthProgram, depthFragmentShaderId);
        GLES30.glLinkProgram(depthProgram);
        int[] linkStatus = new int[1];
        GLES30.glGetProgramiv(depthProgram, GLES30.GL_LINK_STATUS, linkStatus, 0);
        // A link failure leaves the program id at 0 and the shadow program is still built.
        if (0 == linkStatus[0]) {
            GLES30.glDeleteProgram(depthProgram);
            depthProgram = 0;
        }

        shadowVertexShaderId = compileShader(GLES30.GL_VERTEX_SHADER, shadowVertexSource);
        shadowFragmentShaderId = compileShader(GLES30.GL_FRAGMENT_SHADER, shadowFragmentSource);
        shadowProgram = GLES30.glCreateProgram();
        GLES30.glAttachShader(shadowProgram, shadowVertexShaderId);
        GLES30.glAttachShader(shadowProgram, shadowFragmentShaderId);
        GLES30.glLinkProgram(shadowProgram);
        int[] linkStatus1 = new int[1];
        GLES30.glGetProgramiv(shadowProgram, GLES30.GL_LINK_STATUS, linkStatus1, 0);
        if (0 == linkStatus1[0]) {
            GLES30.glDeleteProgram(shadowProgram);
            shadowProgram = 0;
        }
    }

    @Override
    public void unbind(GL10 gl) {
        // Both flags are cleared together because switching programs between passes makes either
        // set of cached state stale.
        depthInitialized = false;
        shadowInitialized = false;
        GLES30.glUseProgram(0);
    }

    @Override
    public void bind(GL10 gl) {
        // Returns at once while shadowInitialized is set, even if bindDepth() has since made the
        // depth program current; unbind() must run between passes.
        if(shadowInitialized)
            return;
        shadowInitialized = true;
        GLES30.glUseProgram(shadowProgram);
        shadowProjMatrixLoc = GLES30.glGetUniformLocation(shadowProgram, "uProjMatrix");
        shadowLightProjMatrixLoc = GLES30.glGetUniformLocation(shadowProgram, "uProjLightMatrix");
        shadowViewMatrixLoc = GLES30.glGetUniformLocation(shadowProgram, "uViewMatrix");
        shadowLightMatrixLoc = GLES30.glGetUniformLocation(shadowProgram, "uLightMatrix");
        shadowModelMatrixLoc = GLES30.glGetUniformLocation(shadowProgram, "uModelMatrix");
        lightLocationLoc=GLES30.glGetUniformLocation(shadowProgram, "uLightLocation");
        cameraLoc=GLES30.glGetUniformLocation(shadowProgram, "uCamera");
        textureLoc = GLES30.glGetUniformLocation(shadowProgram, "uTexture");
        depthTextureLoc = GLES30.glGetUniformLocation(shadowProgram, "uDepthTex");
        positionLoc = GLES30.glGetAttribLocation(shadowProgram, "aPosition");
        normalLoc = GLES30.glGetAttribLocation(shadowProgram, "aNormal");
        coordinateLoc = GLES30.glGetAttribLocation(shadowProgram, "aCoordinate");
        fogDensityLoc = GLES30.glGetUniformLocation(shadowProgram, "uFogDensity");
        fogStartLoc = GLES30.glGetUniformLocation(shadowProgram, "uFogStart");
        fogEndLoc = GLES30.glGetUniformLocation(shadowProgram, "uFogEnd");
        fogColorLoc = GLES30.glGetUniformLocation(shadowProgram, "uFogColor");

        // Fog values are uploaded only here, so setFogEnd() applies from the next bind() after an
        // unbind().
        GLES30.glUniform1f(fogDensityLoc, fogDensity);
        GLES30.glUniform1f(fogStartLoc, fogStart);
        GLES30.glUniform1f(fogEndLoc, fogEnd);
        GLES30.glUniform3f(fogColorLoc, fogColor[0], fogColor[1], fogColor[2]);
    }

    @Override
    public void release(GL10 gl) {
        // Each id is deleted only if not -1 and then reset, so calling release() twice does
        // nothing extra.
        if(-1 != shadowProgram) {
            GLES30.glDeleteProgram(shadowProgram);
            shadowProgram = -1;
        }

        if(-1 != shadowVertexShaderId) {
            GLES30.glDeleteShader(shadowVertexShaderId);
            shadowVertexShaderId = -1;
        }

        if(-1 != shadowFragmentShaderId) {
            GLES30.glDeleteShader(shadowFragmentShaderId);
            shadowFragmentShaderId = -1;
        }

        if(-1 != depthProgram) {
            GLES30.glDeleteProgram(depthProgram);
            depthProgram = -1;
        }

        if(-1 != depthVertexShaderId) {
            GLES30.glDeleteShader(depthVertexShaderId);
            depthVertexShaderId = -1;
        }

        if(-1 != depthFragmentShaderId) {
            GLES30.glDeleteShader(depthFragmentShaderId);
            depthFragmentShaderId = -1;
        }

        shadowInitialized = false;
        depthInitialized = false;
    }

    /**
     * Writes through depth-program locations, so bindDepth() must have selected the depth program
     * and fetched them first.
     */
    @Override
    public void setCamera(GL10 gl, float[] projMatrix, float[] viewMatrix) {
        GLES30.glUniformMatrix4fv(depthProjMatrixLoc, 1, false, projMatrix, 0);
        GLES30.glUniformMatrix4fv(depthViewMatrixLoc, 1, false, viewMatrix, 0);
    }

    @Override
    public void setFrameData(GL10 gl, int texture, float[] projMatrix, float[] lightProjMatrix, float[] viewMatrix,
                                float[] lightProjViewModelMatrix, Vector3 cameraPos, Vector<Offset3> lightList) {
        // Assumes the shadow program is current and bind() has fetched these locations.
        GLES30.glUniformMatrix4fv(shadowProjMatrixLoc, 1, false, projMatrix, 0);
        GLES30.glUniformMatrix4fv(shadowLightProjMatrixLoc, 1, false, lightProjMatrix, 0);
        GLES30.glUniformMatrix4fv(shadowViewMatrixLoc, 1, false, viewMatrix, 0);
        // The combined light matrix fills uLightMatrix, which the shader multiplies after
        // uProjLightMatrix and before uModelMatrix.
        GLES30.glUniformMatrix4fv(shadowLightMatrixLoc, 1, false, lightProjViewModelMatrix, 0);
        GLES30.glUniform3f(cameraLoc,cameraPos.values[0],cameraPos.values[1],cameraPos.values[2]);
        // All lights write the same single uniform, so only the last entry's position reaches the
        // shader; an empty list leaves the previous value.
        for(int light_i=0;light_i<lightList.size();light_i++){
            Offset3 light=lightList.get(light_i);
            GLES30.glUniform3f(lightLocationLoc, light.values[0],light.values[1],light.values[2]);
        }
        // The depth map goes on texture unit 1 so unit 0 stays free for the object texture; this
        // call leaves unit 1 active afterwards.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glUniform1i(depthTextureLoc, 1);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture);
    }

    /**
     * Uploads the depth program's model matrix and hands the listener the depth position
     * attribute.
     */
    @Override
    public void applyDepthMatrix(GL10 gl, float[] matrix) {
        GLES30.glUniformMatrix4fv(depthModelMatrixLoc, 1, false, matrix, 0);
        if(null != callback) {
            callback.onBindDepthPosition(gl, depthPositionLoc);
        }
    }

    @Override
    public void bindDepth(GL10 gl) {
        // The depth locations are fetched once per cycle; unbind() or release() clears the flag.
        if(depthInitialized)
            return;
        depthInitialized = true;

        // get handle to shader properties
        GLES30.glUseProgram(depthProgram);
        depthProjMatrixLoc = GLES30.glGetUniformLocation(depthProgram, "uProjMatrix");
        depthViewMatrixLoc = GLES30.glGetUniformLocation(depthProgram, "uViewMatrix");
        depthModelMatrixLoc = GLES30.glGetUniformLocation(depthProgram, "uModelMatrix");
        depthPositionLoc = GLES30.glGetAttribLocation(depthProgram, "aPosition");
    }

    @Override
    public void setProgramListener(ProgramListener listener) {
        callback = listener;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {}

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new surface invalidates every GL id, so both programs are rebuilt.
        release(gl);
        load(gl);
    }

    public int compileShader(int type, String shaderSource) {
        int shader = GLES30.glCreateShader(type);
        GLES30.glShaderSource(shader, shaderSource);
        GLES30.glCompileShader(shader);

        int[] compileStatus = new int[1];
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compileStatus, 0);
        // Returns 0 for a failed compile after deleting the shader; load() still attaches and
        // links it.
        if (0 == compileStatus[0]) {
            GLES30.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    public void setFogEnd(float end) {
        // Stored only; the shader sees the new value after the next unbind() and bind().
        fogEnd = end;
    }
}
