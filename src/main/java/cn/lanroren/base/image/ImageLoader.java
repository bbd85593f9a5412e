/*
 * Downloads an image on a new background thread, decodes the bytes, saves the bitmap under the
 * Image/ folder with the given file name, then reads that file back and hands the result to the
 * callback. The callback runs on the worker thread, not the UI thread. It is skipped when the URL
 * is malformed or any I/O step throws.
 */
package cn.lanroren.base.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.lanroren.base.util.AppConfig;
import cn.lanroren.base.util.ImageUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageLoader {


	/**
	 * 下载图片并保存到本地，然后回调从本地加载的位图
	 * @param callback 回调
	 * @param fileName 本地文件名
	 * @param imageUrl 图片地址
	 */
	public static void load(final ImageCallback callback,final String fileName,final String imageUrl){
		new Thread() {
			public void run() {
				 //加载图片
				 String realUrl=imageUrl;
				 HttpURLConnection conn=null;
				 BufferedInputStream in=null;
				 try{
					 URL url=new URL(realUrl);
					 conn=(HttpURLConnection)url.openConnection();
					 // Both timeouts are in milliseconds, so a stalled connect or read gives up
					 // after 10 seconds with an IOException.
					 conn.setReadTimeout(10000);
					 conn.setConnectTimeout(10000);
					 conn.setDoInput(true);
					 conn.setDoOutput(false);
					 conn.setUseCaches(false);
					 conn.setRequestMethod("GET");
					 conn.setRequestProperty("Charset", "utf-8");  //设置编码
					 conn.setRequestProperty("connection", "keep-alive");
					 in = new BufferedInputStream(conn.getInputStream());//读取一个url
					 ByteArrayOutputStream out = new ByteArrayOutputStream();//输出一个字节的结果

					 BufferedOutputStream bos = new BufferedOutputStream(out); //优化，输出一个块。

					 byte[] buff = new byte[512];
					 int len = 0;
					 while((len=in.read(buff))!=-1){
					 	//通过bos对象把读到的字节写入out

					 	bos.write(buff,0,len);
					 }
					 bos.flush();//清空

					 byte[] data = out.toByteArray();

					 Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);//转工成bitmap
					 // Only a successfully decoded bitmap is saved. The read below uses the same
					 // folder and name either way, so it picks up this save or whatever file is
					 // already at that path.
					 if(bm!=null){
					 	ImageUtil.saveImage(fileName, Bitmap.CompressFormat.JPEG, bm, "Image/");
					 }
					 // Reading back from disk means the callback gets the stored copy rather than
					 // the bitmap decoded just above.
					 Bitmap bitmap=ImageUtil.decodeFile(AppConfig.appDirectory+"Image/"+fileName, 640000);	   //640K
					 callback.onBitmapLoaded(bitmap);
				}catch(MalformedURLException e){
					e.printStackTrace();
				}catch(IOException e){
					e.printStackTrace();
				}finally{
					if(in!=null){
						try{
							in.close();
						}catch(IOException e){
							e.printStackTrace();
						}
					}
					if(conn!=null){
						conn.disconnect();
					}
				}
			};
		}.start();
	}

	
}
