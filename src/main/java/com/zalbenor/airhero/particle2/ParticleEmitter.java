/*
 * Keeps a fixed-capacity ring of particle attributes and refills part of it on each update call.
 * update samples particlesPerUpdate particles in a disk around the origin and gives each a
 * randomly rotated velocity. Each particle's colour, size and alpha are blended by its distance
 * from the centre before it is handed to writeParticle. writeParticle overwrites the slot at
 * writeIndex in the float arrays and mirrors that slot into the matching FloatBuffer, leaving
 * every buffer positioned at 0. The getters expose those buffers and aliveCount so a renderer can
 * point vertex attributes at them and draw that many points.
 */
package com.zalbenor.airhero.particle2;

import android.graphics.Color;
import android.opengl.Matrix;

import com.zalbenor.airhero.item.Aircraft;
import com.zalbenor.airhero.item.BasicItem;
import com.zalbenor.airhero.render.util.BufferUtils;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.Random;

public class ParticleEmitter {
	/**
	 * Capacity of the ring; the constructor value replaces this default and sizes every array and
	 * buffer.
	 */
	private int maxParticles = 1000;
	private int particlesPerUpdate = 5;
	/**
	 * Number of filled slots, rising to maxParticles and then staying there; getAliveCount reports
	 * it as the draw count.
	 */
	private int aliveCount = 0;
	/**
	 * Next slot to overwrite; it wraps to 0, so once the ring is full the oldest particle is
	 * replaced.
	 */
	private int writeIndex = 0;

	/**
	 * Flat per-particle arrays: three floats per particle for positions and velocities, four (RGBA
	 * in 0–1) for colors, and one each for alphas and sizes.
	 */
	private float[] positions;
	private float[] colors;
	private float[] velocities;
	private float[] alphas;
	private float[] sizes;

	/**
	 * Each buffer is built from the array of the same kind, and writeParticle rewrites only the
	 * slot it changes.
	 */
	private FloatBuffer positionBuffer;
	private FloatBuffer colorBuffer;
	private FloatBuffer velocityBuffer;
	private FloatBuffer alphaBuffer;
	private FloatBuffer sizeBuffer;

	private float rotationRange;
	private float speedRange;
	private int startRed;
	private int startGreen;
	private int startBlue;
	private int endRed;
	private int endGreen;
	private int endBlue;
	private float startSize;
	private float endSize;

	private float originX;
	private float originY;
	private float originZ;
	private float radius;
	private float aspectRatio;
	private float pointSize;

	/**
	 * Homogeneous input, rotated output and rotation matrix, reused across update calls rather
	 * than allocated per particle.
	 */
	private float[] originVec = new float[4];
	private float[] rotatedOffset = new float[4];
	private float[] rotationMatrix = new float[16];

	private Random random = new Random();
	private BasicItem target;

	public ParticleEmitter(int maxParticles, int particlesPerUpdate,
			float rotationRange, float speedRange, int startColor,
			int endColor, float startSize, float endSize, BasicItem target,
			float originX, float originY, float originZ, float radius,
			float aspectRatio, float pointSize) {
		this.maxParticles = maxParticles;
		this.particlesPerUpdate = particlesPerUpdate;
		this.positions = new float[maxParticles * 3];
		this.colors = new float[maxParticles * 4];
		this.velocities = new float[maxParticles * 3];
		this.alphas = new float[maxParticles * 1];
		this.sizes = new float[maxParticles * 1];
		this.positionBuffer = BufferUtils.toFloatBuffer(positions);
		this.colorBuffer = BufferUtils.toFloatBuffer(colors);
		this.velocityBuffer = BufferUtils.toFloatBuffer(velocities);
		this.alphaBuffer = BufferUtils.toFloatBuffer(alphas);
		this.sizeBuffer = BufferUtils.toFloatBuffer(sizes);
		this.rotationRange = rotationRange;
		this.speedRange = speedRange;
		// w = 1 makes originVec a point for the 4x4 multiply in update.
		this.originVec[3] = 1.0f;
		// Only the RGB channels of the two colours are kept, as ints in 0–255; their alpha channel
		// is not used.
		this.startRed = Color.red(startColor);
		this.startGreen = Color.green(startColor);
		this.startBlue = Color.blue(startColor);
		this.endRed = Color.red(endColor);
		this.endGreen = Color.green(endColor);
		this.endBlue = Color.blue(endColor);
		this.startSize = startSize;
		this.endSize = endSize;
		this.target = target;
		this.originX = originX;
		this.originY = originY;
		this.originZ = originZ;
		this.radius = radius;
		this.aspectRatio = aspectRatio;
		this.pointSize = pointSize;
	}

	private void writeParticle(ParticleSprite.Position position, int colorValue, float alpha,
			ParticleSprite.Velocity velocity, float startTime, float size) {
		// The post-increment takes the current slot, then the wrap check keeps writeIndex in
		// 0..maxParticles-1; with maxParticles 1000, the 1001st write lands in slot 0 while
		// aliveCount stays at 1000.
		int index = writeIndex++;
		if(aliveCount < maxParticles) {
			aliveCount++;
		}
		if(writeIndex == maxParticles) {
			writeIndex = 0;
		}
		positions[index * 3] = position.x;
		positions[index * 3 + 1] = position.y;
		positions[index * 3 + 2] = position.z;
		// Colour channels are normalised to 0–1, and the separate alpha argument fills the fourth
		// component.
		colors[index * 4] = Color.red(colorValue) / 255.0f;
		colors[index * 4 + 1] = Color.green(colorValue) / 255.0f;
		colors[index * 4 + 2] = Color.blue(colorValue) / 255.0f;
		colors[index * 4 + 3] = alpha;
		velocities[index * 3] = velocity.vx;
		velocities[index * 3 + 1] = velocity.vy;
		velocities[index * 3 + 2] = velocity.vz;
		// The alphas slot receives the startTime argument, not the alpha argument.
		alphas[index * 1] = startTime;
		sizes[index * 1] = size;
		((Buffer) positionBuffer).position(index * 3);
		positionBuffer.put(positions, index * 3, 3);
		((Buffer) positionBuffer).position(0);
		((Buffer) colorBuffer).position(index * 4);
		colorBuffer.put(colors, index * 4, 4);
		((Buffer) colorBuffer).position(0);
		((Buffer) velocityBuffer).position(index * 3);
		velocityBuffer.put(velocities, index * 3, 3);
		((Buffer) velocityBuffer).position(0);
		((Buffer) alphaBuffer).position(index * 1);
		alphaBuffer.put(alphas, index * 1, 1);
		((Buffer) alphaBuffer).position(0);
		((Buffer) sizeBuffer).position(index * 1);
		sizeBuffer.put(sizes, index * 1, 1);
		((Buffer) sizeBuffer).position(0);
	}

	public void update(float currentTime) {
		int count = particlesPerUpdate;
		Matrix.setIdentityM(rotationMatrix, 0);
		for (int i = 0; i < count; i++) {
			// The distance is uniform in 0..radius, so points gather towards the centre; x is
			// stretched and y shrunk by aspectRatio, so aspectRatio 2 gives an ellipse four times
			// as wide as it is tall.
			float distance = radius * random.nextFloat();
			double angle = random.nextDouble() * Math.PI * 2;
			float x = originX + (float) (distance * Math.cos(angle))
					* aspectRatio;
			float y = originY + (float) (distance * Math.sin(angle))
					/ aspectRatio;
			ParticleSprite.Position position = new ParticleSprite.Position(x, y, originZ);
			// Euler angles in degrees, each within ±rotationRange/2; for example, rotationRange 30
			// gives −15 to 15.
			float rotationX = (random.nextFloat() - 0.5f) * rotationRange;
			float rotationY = (random.nextFloat() - 0.5f) * rotationRange;
			float rotationZ = (random.nextFloat() - 0.5f) * rotationRange;
			Matrix.setRotateEulerM(rotationMatrix, 0, rotationX, rotationY,
					rotationZ);
			if (target == null) {
				Matrix.multiplyMV(rotatedOffset, 0, rotationMatrix, 0,
						originVec, 0);
			} else if (target instanceof Aircraft) {
				// For an aircraft the base direction is +z scaled by 1.5 times its speed, so speed
				// 10 gives (0, 0, 15) before rotation.
				float[] velocityVec = new float[] { 0, 0,
						((Aircraft) target).getSpeed() * 1.5f, 1.0f };
				Matrix.multiplyMV(rotatedOffset, 0, rotationMatrix, 0,
						velocityVec, 0);
			}
			// A random factor in 0..speedRange scales the rotated direction; with no rotation and
			// a factor of 0.5, the aircraft example above becomes velocity (0, 0, 7.5).
			float speed = random.nextFloat() * speedRange;
			ParticleSprite.Velocity velocity = new ParticleSprite.Velocity(rotatedOffset[0] * speed,
					rotatedOffset[1] * speed, rotatedOffset[2] * speed);
			// progress runs 0 at the centre to 1 at the rim and blends colour, size and alpha; a
			// point emitter (radius 0) keeps every particle at the centre's values.
			float progress = radius > 0 ? distance / radius : 0;
			// Channels blend linearly and are truncated to ints: start red 255 and end red 0 at
			// progress 0.5 give 127. Alpha runs from 1.0 at the centre to 0.1 at the rim (0.55 at
			// progress 0.5), and the start time is set 0.01 before currentTime.
			float r = startRed * (1.0f - progress) + endRed * progress;
			float g = startGreen * (1.0f - progress) + endGreen * progress;
			float b = startBlue * (1.0f - progress) + endBlue * progress;
			float size = startSize * (1.0f - progress) + endSize * progress;
			writeParticle(position, Color.rgb((int) r, (int) g, (int) b),
					0.1f * progress + 1.0f * (1.0f - progress),
					velocity, currentTime - 0.01f, size);
		}
	}

	/**
	 * The getters return the live buffers, whose contents change on the next update.
	 */
	public FloatBuffer getColorBuffer() {
		return colorBuffer;
	}

	public int getAliveCount() {
		return aliveCount;
	}

	public float getPointSize() {
		return pointSize;
	}

	public FloatBuffer getSizeBuffer() {
		return sizeBuffer;
	}

	public FloatBuffer getPositionBuffer() {
		return positionBuffer;
	}

	public FloatBuffer getAlphaBuffer() {
		return alphaBuffer;
	}

	public FloatBuffer getVelocityBuffer() {
		return velocityBuffer;
	}
}
