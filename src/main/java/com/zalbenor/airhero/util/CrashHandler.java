package com.zalbenor.airhero.util;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton that installs itself as the process-wide uncaught exception handler via init and
 * writes a crash report to external storage.
 */
public class CrashHandler implements UncaughtExceptionHandler {
	
	//单例实例
	private static CrashHandler   instance = new CrashHandler();    
	//程序的Context对象    
	private Context context;     
	//用来存储设备信息和异常信息    	
	private Map<String, String> infos = new HashMap<String, String>();     
	private Application application;	
	//用于格式化日期
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	//系统默认的UncaughtException处理类
	private UncaughtExceptionHandler defaultHandler;
	//保证只有一个CrashHandler实例    
	private CrashHandler() {     

		}

	/** 处理捕获到的异常 */    
	private boolean handleException(Throwable ex) {     
		if (ex == null) {     
			return false;     
		} 
		// Any non-null throwable is written here, so this method only returns false for null.
		writeCrashLog(ex);
		return true;    
		}    

	/**    
	 * 获取CrashHandler实例 ,单例模式    
	 */    
	public static CrashHandler getInstance() {     
		return instance;    
		}     

	/**    
	 * 程序崩溃时保存到文件    
	 * @param ex    
	 */    
	private void writeCrashLog(Throwable ex) { 
		
		//使用StringBuffer类来存储设备信息和异常信息        
		StringBuffer sb = new StringBuffer();        
		for (Map.Entry<String, String> entry : infos.entrySet()) {
			            
			String key = entry.getKey();
			           
			String value = entry.getValue();
			            
			sb.append(key + "=" + value + "\n");       
			}          
		
		//将异常信息转换为字符串        
		StringWriter writer = new StringWriter();        
		PrintWriter printWriter = new PrintWriter(writer);        
		Throwable cause = ex;
		
		//循环取出所有的异常信息，写到printWriter中        
		
		do {
			            
			cause.printStackTrace(printWriter);
			            
			cause = cause.getCause();        
			} while (cause != null);        
			printWriter.close();        
			
			String result = writer.toString();
			        
			sb.append(result);

		//将异常信息保存到log文件中         
		try {         
			// The log is only written when external storage is mounted; otherwise nothing is saved
			// and no error is logged.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			//获取SDCARD路径             
				String path = Environment.getExternalStorageDirectory().getAbsolutePath() +    "/crashs";
			                
				// This shows a Toast from inside the crash handler, using the context passed to init.
				// A thread without a looper cannot show one, so there the report is only written.
				if (Looper.myLooper() != null)
					Toast.makeText(context, path, Toast.LENGTH_LONG).show();
				                
				File dir = new File(path);          
			    if (!dir.exists()) {  //文件夹如果不存在创建                        
					dir.mkdirs();                
			    		}                
					//创建文件       
			    String fileName = path + "/error-crashs.log";
			                
			    // The stream is closed even when the write or flush fails.
			    try (FileOutputStream fos = new FileOutputStream(fileName)) {
			        fos.write(sb.toString().getBytes());
			        fos.flush();
			    }
								}      
			}         
			catch (Exception e) {//记录异常         
				Log.e("CrachHandler", "an error occured while writing file...", e);   
				    	  
			}    
		}     
	/**
	 * Must be called once at startup; it keeps the prior default handler so it can be chained to,
	 * then installs this instance for all threads.
	 */
	public void init(Context context, Application application) {
		this.application = application;
	    this.context = context;
	    this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	    Thread.setDefaultUncaughtExceptionHandler(this);
	 }
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Since handleException is true for any non-null throwable, the saved default handler is
		// reached only when ex is null; otherwise onTerminate is called on the stored
		// application.
		if (!handleException(ex) && defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		 } else {
			application.onTerminate();
		}
	}
}
