/*
 * Drives BlockEngine on small worlds built by hand or loaded from shipped levels. Some tests play
 * whole rounds on the engine's own thread and wait for onRoundOver; others call single update
 * steps directly to check hits, scoring, tank aiming, aircraft steering and tank collisions. The
 * last test checks that CommandQueueThread's shutdown ends the worker while one command is still
 * running and another is queued behind it.
 */
package com.zalbenor.airhero.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalbenor.airhero.builder.AlbumLevelCreater;
import com.zalbenor.airhero.builder.DefaultGameBuilder;
import com.zalbenor.airhero.engine.collision.GeometryUtils;
import com.zalbenor.airhero.item.Aircraft;
import com.zalbenor.airhero.item.BasicItem;
import com.zalbenor.airhero.item.ItemManager;
import com.zalbenor.airhero.item.Player;
import com.zalbenor.airhero.item.Projectile2;
import com.zalbenor.airhero.item.ShellItem;
import com.zalbenor.airhero.item.Tank;
import com.zalbenor.airhero.item.Vector3D;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BlockEngineTest {
	/**
	 * Each test gets a new engine, and tearDown disposes it after every test, even one that fails.
	 */
	private final BlockEngine engine = new BlockEngine();

	@After
	public void tearDown() {
		engine.dispose();
	}

	/** A world of 400 x 400 with the player's aircraft flying level, high and far away. */
	private static ItemManager world() {
		ItemManager world = new ItemManager();
		world.setViewHeight(400);
		world.setViewWidth(400);
		Aircraft aircraft = new Aircraft(false, 180, null);
		aircraft.setPosition(0, 60, 150);
		aircraft.setAngles(-Math.PI / 2, 0);
		aircraft.setMaxHitPoints(20);
		world.setAircraft(aircraft);
		world.setPlayer(new Player(8, 7, 24, 2));
		world.setListener(new Vector3D(0, 100, 0));
		return world;
	}

	/** A shell flying low along +X that reaches (x, z) within one step. */
	private static Projectile2 shellAt(float x, float z, boolean hostile) {
		Projectile2 shell = new Projectile2(hostile, null);
		// Starting 1.5 short of x with yaw 0, the shell moves along +X toward x; its height of 1
		// and slight downward pitch keep it at ground level, where tanks and home stand.
		shell.setPosX(x - 1.5f);
		shell.setPosY(1);
		shell.setPosZ(z);
		shell.setYaw(0);
		shell.setPitch(-0.1);
		shell.computeVelocity();
		return shell;
	}

	/**
	 * Starts the round as MainActivity does, with a tap on the launch cell when launch is set, and
	 * returns what the listener's onRoundOver gets.
	 */
	private boolean playRound(ItemManager world, boolean launch) throws InterruptedException {
		// The blocking queue hands the result from the engine's thread to the test thread; poll
		// waits up to 30 seconds and returns null if the round never ends, which fails the
		// assertion below.
		final BlockingQueue<Boolean> result = new LinkedBlockingQueue<>();
		engine.setupWorld(world);
		engine.setListener(new EngineListener() {
			public void onFinish() {
			}

			public void onAircraftDestroyed(Aircraft aircraft) {
			}

			public void onTankDestroyed(Tank tank) {
			}

			public void onRoundOver(boolean won) {
				result.add(won);
			}
		});
		engine.initMessageHandler();
		engine.restart();
		// Without startRound the round still ends from the world's own state, which the tests
		// passing false rely on.
		if (launch) {
			engine.startRound();
		}
		Boolean won = result.poll(30, TimeUnit.SECONDS);
		assertNotNull("the round did not end", won);
		return won;
	}

	/** A tank on the ground at (x, z), driving and ready for the engine's motions. */
	private static Tank tankAt(float x, float z) {
		Tank tank = new Tank(true);
		tank.setX(x);
		tank.setZ(z);
		tank.driveForward();
		tank.setBlocked(false);
		return tank;
	}

	@Test
	public void bombingTheTargetOfTheFirstLevelWinsIt() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AlbumLevelCreater.getInstance().loadAll(context);
		// Global index 0 is the first level, First Strike, whose target must be destroyed for the
		// win.
		ItemManager world = new DefaultGameBuilder().loadLevel(context, AlbumLevelCreater.getInstance().getLevel(0));

		assertTrue(playRound(world, true));
		assertTrue(world.getTarget().isDestroyed());
	}

	@Test
	public void roundIsWonWhenEveryTankAndAircraftIsDestroyed() throws Exception {
		ItemManager world = world();
		// The tank has one hit point, so the single friendly shell aimed at its spot destroys it;
		// the enemy aircraft is destroyed beforehand, so nothing hostile is left and the round is
		// won without a launch.
		Tank tank = new Tank(true);
		tank.setX(100);
		tank.setZ(-100);
		tank.setMaxHitPoints(1);
		world.addTank(tank);
		Aircraft enemy = new Aircraft(true, 180, Aircraft.Type.TYPE_LOOP);
		enemy.setPosition(-100, 50, -100);
		enemy.destroy(BasicItem.Reason.NO_LIVES);
		world.addAircraft(enemy);
		world.addProjectile(shellAt(100, -100, false));

		assertTrue(playRound(world, false));
		assertTrue(tank.isDestroyed());
	}

	@Test
	public void roundIsLostWhenTheAircraftHitsTheGround() throws Exception {
		ItemManager world = world();
		// Only 3 units up with a pitch of -0.5, the aircraft dives into the ground, and its
		// destroy reason must be HIT_GROUND.
		world.getAircraft().setPosition(0, 3, 150);
		world.getAircraft().setAngles(-Math.PI / 2, -0.5);
		world.setTarget(new ShellItem(0, 0, -50, 0));

		assertFalse(playRound(world, false));
		assertEquals(BasicItem.Reason.HIT_GROUND, world.getAircraft().getDestroyReason());
	}

	@Test
	public void roundIsLostWhenHomeIsDestroyed() throws Exception {
		ItemManager world = world();
		world.setHome(new ShellItem(0, 0, 100, 0));
		world.setTarget(new ShellItem(0, 0, -50, 0));
		// A hostile shell aimed at home's spot, z 100, destroys it while the aircraft flies
		// untouched at height 60, and losing home ends the round as lost.
		world.addProjectile(shellAt(0, 100, true));

		assertFalse(playRound(world, false));
		assertTrue(world.getHome().isDestroyed());
		assertFalse(world.getAircraft().isDestroyed());
	}

	@Test
	public void eachShellCostsATankAHitPointAndTheLastLeavesDebrisAndScore() {
		ItemManager world = world();
		Tank tank = new Tank(true);
		tank.setX(0);
		tank.setZ(-100);
		tank.setMaxHitPoints(2);
		world.addTank(tank);
		// Only setupWorld is called and no worker runs, so each updateCollisions call is one step
		// and the state can be checked between shells.
		engine.setupWorld(world);

		world.addProjectile(shellAt(0, -100, false));
		// The first shell takes the tank from 2 to 1 hit point and scores nothing; the second
		// destroys it, leaves tank debris and adds 5 to the score.
		engine.updateCollisions(0.05f);
		assertEquals(1, tank.getHitPoints());
		assertFalse(tank.isDestroyed());
		assertEquals(0, world.getScore());

		world.addProjectile(shellAt(0, -100, false));
		engine.updateCollisions(0.05f);
		assertTrue(tank.isDestroyed());
		assertFalse(world.getTankDebris().isEmpty());
		assertEquals(5, world.getScore());
	}

	@Test
	public void aTankDropsItsTargetOnceHomeIsDestroyed() {
		ItemManager world = world();
		ShellItem home = new ShellItem(0, 0, -80, 0);
		world.setHome(home);
		Tank tank = tankAt(0, -100);
		world.addTank(tank);
		engine.setupWorld(world);

		// The first step turns the cannon toward home, so the aim leaves -pi/2; once home is
		// destroyed, the next step must leave heading plus cannon angle unchanged to within 1e-9.
		engine.updateAnimations(0.05f);
		double aim = tank.getHeading() + tank.getCannonAngle();
		assertNotEquals("the cannon turns to HOME", -Math.PI / 2, aim, 1e-6);
		home.destroy(BasicItem.Reason.NO_LIVES);
		engine.updateAnimations(0.05f);
		assertEquals("the tank wanders", aim, tank.getHeading() + tank.getCannonAngle(), 1e-9);
	}

	@Test
	public void anAircraftOutsideTheMapHeadingBackAcrossTheSeamKeepsItsCourse() {
		ItemManager world = world();
		Aircraft enemy = new Aircraft(true, 180, Aircraft.Type.TYPE_TRACK);
		// In a 400-wide world centred on 0, x 250 is past the edge at 200, and a heading just past
		// -pi puts the turn back across the seam between -pi and pi; a roll of 0 after one step
		// means the aircraft flew on without banking.
		enemy.setPosition(250, 50, -1);
		enemy.setAngles(-Math.PI + 0.01, 0);
		world.addAircraft(enemy);
		engine.setupWorld(world);

		engine.updateAnimations(0.05f);
		engine.updatePlayerAndAircraft(0.05f);
		assertEquals(0, enemy.getRoll(), 0);
	}

	@Test
	public void farApartTanksDoNotCollideAndPolygonsPastY1000StillContainTheirPoints() {
		ItemManager world = world();
		// Tanks 200 apart on x are far from touching, so neither may come out blocked after a
		// collision step.
		Tank left = tankAt(-100, 0);
		Tank right = tankAt(100, 0);
		world.addTank(left);
		world.addTank(right);
		engine.setupWorld(world);
		engine.updateCollisions(0.05f);
		assertFalse(left.isBlocked());
		assertFalse(right.isBlocked());

		// A square spanning y 990 to 1020 must contain (0, 995), so the point-in-polygon test
		// holds for coordinates beyond 1000.
		GeometryUtils.Point2D[] square = {new GeometryUtils.Point2D(-10, 990), new GeometryUtils.Point2D(10, 990),
				new GeometryUtils.Point2D(10, 1020), new GeometryUtils.Point2D(-10, 1020)};
		assertTrue(GeometryUtils.isPointInPolygon(new GeometryUtils.Point2D(0, 995), square));
	}

	@Test
	public void shutdownEndsTheWorkerWhileACommandWithTheSameIdWaits() throws Exception {
		final CountDownLatch busy = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		// process signals busy and then blocks on release, so the first command is still running
		// when the second is posted and shutdown is called.
		final CommandQueueThread worker = new CommandQueueThread() {
			public void process(int id, Payload task) {
				busy.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			}
		};
		worker.post(1, null, false);
		busy.await();
		worker.post(0, null, false);
		Thread stopper = new Thread(worker::shutdown);
		stopper.start();
		// Polls until the stopper thread is parked, so shutdown is known to be waiting for the
		// worker before the running command is released.
		while (stopper.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		// Once released, the worker finishes the running command; join waits up to 5 seconds, and
		// the worker must then be dead rather than stuck on the queued command.
		release.countDown();
		stopper.join(5000);
		assertFalse(worker.isAlive());
	}
}
