package com.zalbenor.airhero.engine;

import java.util.Vector;

/**
 * This worker thread starts itself in its constructor and runs process for each queued command in
 * order on that one thread. Subclass fields may not be initialised yet when run begins.
 */
public abstract class CommandQueueThread extends Thread {

	public static class Payload {
		// This class corresponds to a payload for the appropriate task
	}
	
	public static class Command {
		public int id;
		public Payload task;
		public boolean quit;
	}
	
	protected Object lock = new Object();
	protected Vector<Command> queue = new Vector<Command>();
	
	protected void enqueue( Command c, boolean clear ) {
		synchronized( lock ) {
			if( clear ) {
				queue.clear();
			}
			
			boolean fireSignal = true;
			// A command whose id is already queued is dropped, so repeated posts of one id
			// collapse into the pending entry until it is taken. A quit command is always queued.
			for( int i = 0; i < queue.size(); i++ ) {
				if( !c.quit && queue.elementAt( i ).id == c.id ) {
					fireSignal = false;
					break;
				}
			}
			
			if( fireSignal ) {
				queue.add( c );
			}
			
			// Notify is sent even when nothing was added; the wait loop rechecks the queue size.
			lock.notify();
		}
	}
	
	public CommandQueueThread() {
		super();
		start();
	}
	
	public abstract void process( int id, Payload task );
	
	public void post( int id, Payload p, boolean clear ) {
		Command c = new Command();
		c.id = id;
		c.task = p;
		c.quit = false;
		enqueue( c, clear );
	}
	
	public void shutdown() {
		Command c = new Command();
		c.id = 0;
		c.task = null;
		c.quit = true;
		// The quit command is handled in FIFO order after earlier commands.
		enqueue( c, false );
		
		try {
			join();
		} catch( InterruptedException ie ) {}
	}
	
	@Override
	public void run() {
		while ( true ) {
			try {
				Command c = null;
				
				synchronized( lock ) {
					while( queue.size() == 0 ) {
						lock.wait();
					}
					c = queue.firstElement();
					queue.remove( c );
				}
				
				// Run returns without calling process, and join in shutdown then completes.
				if( c.quit ) return;
				
				process( c.id, c.task );
				
			} catch( InterruptedException ie ) {
				ie.printStackTrace();
			}
		}
	}

}
