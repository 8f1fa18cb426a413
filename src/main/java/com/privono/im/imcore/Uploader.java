/*
 * Turns local files into uploaded URLs for the chat client, starting on a worker thread. upload
 * stores the batch and starts getToken, which posts the file count to the token server with the
 * caller's headers. An accepted reply goes to upLoadFilesHandler, which reads each file and hands
 * it, with its matching token, to upLoadFilesToQN. Images are EXIF-rotated and re-encoded as JPEG,
 * and those over 500 KB are downsampled first. The upload library's completion handler then
 * reports success or failure to IMClient, in a shape chosen by filetype. The batch fields (files,
 * uuid, url) belong to the instance and later callbacks read them, so one Uploader serves one
 * batch at a time.
 */
package com.privono.im.imcore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.qiniu.android.common.AutoZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 上传文件(图片、语音、文件等)
 * */
public class Uploader {
	private static String LogTag = "FS=====Uploader=====";
	public static final String FILE_TYPE_FILES = "FilesTypeFiles";
	public static final String FILE_TYPE_IMG = "FilesTypeImg";
	public static final String FILE_TYPE_VOICE = "FilesTypeVoice";
	private IMClient imClient = null; //结果回调接口
	private String filetype = null; //文件类型（图片、语音等）
	private JSONArray files = null; //要上传的文件路径
	private String uploadTokenServer = null; // 上传凭证服务
	private JSONArray headers = null; // 请求头部信息（用户验证）
	private String url = null; //拼接文件完整地址
	private String uuid = null; //消息id（语音发送使用）
 
	/**
	 * filetype decides both how upLoadFilesHandler reads non-GIF files and which event the
	 * completion handler sends. A type other than the three constants is still uploaded but
	 * reports nothing.
	 */
	public Uploader(IMClient imClient, String filetype) {
		this.imClient = imClient;
		this.filetype = filetype;
	}
	
	/*
	 * 行为：开始获取上传凭证token
	 * @filepath 要上传的文件
	 * @uuid 请求id
	 * @uploadTokenServer 上传凭证服务
	 * @headers 上传凭证的请求头部
	 * */
	public void upload(JSONArray filepath, String uuid, String uploadTokenServer, JSONArray headers) {	
		this.files = filepath;
		this.uuid = uuid;
		this.uploadTokenServer = uploadTokenServer;
		this.headers = headers;

		Log.d(LogTag, String.valueOf(filepath));
		Log.d(LogTag, String.valueOf(uploadTokenServer));
		Log.d(LogTag, String.valueOf(headers));
		// If any of the three inputs is null, nothing is requested and no callback or event
		// follows.
		if (filepath != null && uploadTokenServer != null && headers != null) {
			getToken(new Uploader.GetTokenCallback() {
				@Override
				public void run(JSONObject result) {
					// Runs on the token thread, so reading and uploading the files also happen off
					// the main thread.
					Uploader.this.upLoadFilesHandler(result, filepath);
				}
			});
		}
	}
	
	
	
	interface GetTokenCallback{
		void run(JSONObject result);
	}
	
	/*
	 * 行为：获取token
	 * @getTokenCallback 获取成功回调
	 * */
 	private void getToken(final Uploader.GetTokenCallback getTokenCallback) {
		// tokenCount goes in both the query string and the form body; for three files the URL ends
		// in ?tokenCount=3. upLoadFilesHandler later pairs tokens[i] with file i.
		final String tokenUrl = uploadTokenServer+"?tokenCount="+files.length();
		
		Thread threadGetToken = new Thread(new Runnable() {
			@Override
			public void run() {

				FormBody body = new FormBody.Builder()
						.add("tokenCount", files.length()+"")
						.build();
				Request.Builder req = new Request.Builder()
						.url(tokenUrl)
						.post(body);

				try {
					// headers is an array of objects, and every key/value pair in them becomes a
					// request header. A malformed entry ends the loop, and the request is sent
					// with the headers added so far.
					for (int i = 0; i < headers.length(); i++) {
						JSONObject jsonObject = headers.getJSONObject(i);
						Iterator it = jsonObject.keys();
						while (it.hasNext()) {
							String key = String.valueOf(it.next());
							Log.d(LogTag, key);
							req.addHeader(key, jsonObject.getString(key));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				OkHttpClient okHttpClient = new OkHttpClient();
				Request request = req.build();
				try {
					// This is a blocking call, hence the separate thread. A network failure lands
					// in the IOException branch and fails every file.
					Response response = okHttpClient.newCall(request).execute();
					String result = response.body().string();
					Log.d(LogTag,"getToken result: "+result);
					
					try {
						JSONObject getTokenResult = new JSONObject(result);
						String response_code = getTokenResult.getString("response_code");
						// Only a response_code of "000000" passes response_data on. Any other code
						// shows a Toast and reports no per-file failure.
						if(response_code.equals("000000")) {
							JSONObject response_data = getTokenResult.getJSONObject("response_data");
							getTokenCallback.run(response_data);
						}else {
							//提示错误（Toast需在主线程显示）
							if(Uploader.this.imClient != null) {
								final String message = "token获取失败："+getTokenResult.getString("response_code");
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(Uploader.this.imClient.getContext(), message, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} catch (JSONException e) {
						// Unparsable replies or missing fields end here: every file is reported
						// as failed.
						e.printStackTrace();
						upLoadFilesFailed();
					}


				} catch (IOException e) {
					e.printStackTrace();
					upLoadFilesFailed();
				}
			}
		});

		threadGetToken.start();

	}

	/*
	 * 取不到上传凭证：每个文件按上传失败回报（没有凭证的上传直接失败）
	 * */
	private void upLoadFilesFailed() {
		// optString does not throw, so every index is visited. Each file goes through
		// upLoadFilesToQN with null data, token and key, and the completion handler's failure
		// branch reports it whenever the result is not OK.
		for (int i = 0; i < files.length(); i++) {
			upLoadFilesToQN(null, null, null, files.optString(i));
		}
	}

	/**
	 * 上传文件
	 * @filePaths 文件路径数组
	 */
	private void upLoadFilesHandler(JSONObject tokenBean, JSONArray filePaths) {
		Log.d(LogTag,"upLoadFilesHandler:"+tokenBean.toString());
		Log.d(LogTag,"upLoadFilesHandler:"+filePaths.toString());
		try {
			// url is kept in a field because the completion handlers later append the returned key
			// to it.
			url = tokenBean.getString("url");
			JSONArray uploads = null;
			uploads = tokenBean.getJSONArray("tokens");
			// File i is paired with tokens[i]. When tokens is shorter, the inner catch leaves
			// token and key null, and the file is still passed on.
			for (int i = 0; i < filePaths.length(); i++) {
				String filePath = filePaths.getString(i);
				byte[] bytes = null;
				// A "gif" ending in any case is uploaded unchanged. A path shorter than 3
				// characters throws, and the remaining files are skipped.
				String suffix = filePath.substring(filePath.length() - 3);
				if (suffix.equalsIgnoreCase("gif")) {
					Log.d(LogTag,"upLoadFilesHandler: ");
					bytes = fileToByteArray(filePath);
				} else {
					if (filetype.equals(FILE_TYPE_IMG)) { //图片上传处理
						// imgToByteArray returns null when the file cannot be read or decoded;
						// that null is passed on as is.
						bytes = imgToByteArray(filePath);
					} else {
						bytes = fileToByteArray(filePath); //文件等其他方式上传
					}
				}
				JSONObject fileTokenBean;
				String token = null;
				String key = null;
				try {
					fileTokenBean = uploads.getJSONObject(i);
					token = fileTokenBean.getString("token");
					key = fileTokenBean.getString("key");
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				upLoadFilesToQN(bytes, token, key, filePath); //开始上传
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 上传到七牛云
	 * 
	 * @param data
	 * @param token
	 * @param key
	 * @param fPath
	 */
	private void upLoadFilesToQN(byte[] data, String token, String key, final String fPath) {
		// Each file gets a new UploadManager, with AutoZone choosing the storage region.
		Configuration config = new Configuration.Builder().zone(AutoZone.autoZone).build();
		UploadManager uploadManager = new UploadManager(config);
		uploadManager.put(data, key, token, new UpCompletionHandler() { // 第二个参数，指定key
			@Override
			public void complete(String key1, ResponseInfo info, JSONObject response) {

				JSONObject jsonEvent = new JSONObject();
				JSONObject jsonBody = new JSONObject();
				JSONObject jsonData = new JSONObject();

				// The full address is url followed by the key the upload returned, so prefix P and
				// key K give PK. Images send type 2 with the local path, voice sends type 3 with
				// the batch uuid so the caller can match its message, and plain files go through
				// onReceiveMsgResult as UploadFileEvent.
				if (info.isOK()) {
					Log.d(LogTag, "wwwweee"+filetype.equals(FILE_TYPE_VOICE));
					Log.d(LogTag, "Upload Success");
					try {

						jsonEvent.put("code", IMEventConfig.FS_RESPONE_SUCCESS);
						jsonEvent.put("event_type", IMEventConfig.OtherType);
						if(filetype.equals(FILE_TYPE_IMG)) {
							jsonBody.put("url", url+key1); //组合完整地址
							jsonBody.put("file", fPath);
							jsonData.put("body",jsonBody);
							jsonData.put("type", 2);
							jsonEvent.put("content",jsonData);
							imClient.onReceiveMsg(IMEvent.IM_EVENT_EMITTER, jsonEvent);
						}else if(filetype.equals(FILE_TYPE_VOICE)) {
							jsonBody.put("url", url+key1); //组合完整地址
							jsonBody.put("uuid", uuid);
							jsonData.put("body",jsonBody);
							jsonData.put("type", 3);
							jsonEvent.put("content", jsonData);
							imClient.onReceiveMsg(IMEvent.IM_EVENT_EMITTER, jsonEvent);
						}else if(filetype.equals(FILE_TYPE_FILES)) {
							jsonData.put("fileUrl", url+key1);
							jsonEvent.put("data", jsonData);
							jsonEvent.put("description","上传成功");
							jsonEvent.put("fileName",fPath);
							imClient.onReceiveMsgResult("UploadFileEvent", jsonEvent);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Log.d(LogTag, "Upload Fail");
					try {
						jsonEvent.put("code", IMEventConfig.FS_RESPONE_FWQ_ERROR);
						jsonEvent.put("event_type", IMEventConfig.OtherType);
						if(filetype.equals(FILE_TYPE_IMG)) {
							// org.json removes a key that is put with a null value, so the failure
							// body has no url or file entry; the code and type still tell the
							// caller what failed.
							jsonBody.put("url", null);
							jsonBody.put("file", null);
							jsonData.put("body",jsonBody);
							jsonData.put("type", 2);
							jsonEvent.put("content",jsonData);
							imClient.onReceiveMsg(IMEvent.IM_EVENT_EMITTER, jsonEvent);
						}else if(filetype.equals(FILE_TYPE_VOICE)) {
							jsonBody.put("url", null);
							jsonBody.put("uuid", uuid);
							jsonData.put("body",jsonBody);
							jsonData.put("type", 3);
							jsonEvent.put("content", jsonData);
							imClient.onReceiveMsg(IMEvent.IM_EVENT_EMITTER, jsonEvent);
						}else if(filetype.equals(FILE_TYPE_FILES)) {
							// The fileName lets the caller match the failure to its upload.
							jsonData.put("fileUrl", null);
							jsonEvent.put("data", jsonData);
							jsonEvent.put("description","上传失败");
							jsonEvent.put("fileName",fPath);
							imClient.onReceiveMsgResult("UploadFileEvent", jsonEvent);
						}
					
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				Log.d(LogTag, key1 + ",\r\n " + info + ",\r\n " + response);
			}
		}, new UploadOptions(null, null, false, null, null));

	}

	/**
	 * 根據文件路徑獲取圖片
	 * 
	 * @param srcPath
	 * @return
	 */
	public static Bitmap getimage(String srcPath) {
		// The first decode reads only the bounds, which gives the size without allocating pixels.
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, newOpts);

		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;

		float hh = 1000f;
		float ww = 1000f;

		// be is the integer ratio of the longer side to 1000: 4000x3000 gives 4, which decodes to
		// about 1000x750. A square image, or one within 1000 px, keeps be at 1. The decoder may
		// round the sample size down to a power of two.
		int be = 1;
		if (w > h && w > ww) {
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {
			be = (int) (newOpts.outHeight / hh);
		} 
		if (be <= 0)
			be = 1;
		newOpts.inSampleSize = be;
		return BitmapFactory.decodeFile(srcPath, newOpts);

	}

	/**
	 * 根據Bitmap 轉化成byte數組
	 * 
	 * @param bitmap
	 * @return
	 */
	public static byte[] getBitmapByte(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Re-encodes as JPEG at quality 100 whatever the source format was, so images leave this
		// class as JPEG.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		try {
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}

	/**
	 * bitmap from  byte array
	 * 
	 * @param temp
	 * @return 成功:Bitmap 失败:null
	 */
	public static Bitmap getBitmapFromByte(byte[] temp) {

		if (temp != null) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(temp, 0, temp.length);
			return bitmap;
		} else {
			return null;
		}
	}

	/**
	 * 图片转成byte数组
	 * 
	 * @param path
	 * @return 失败:null
	 */
	private static byte[] imgToByteArray(String path) {
		// Every path decodes and re-encodes, so even small images come back as JPEG without EXIF,
		// and the EXIF rotation is applied to the pixels instead.
		byte[] data = null;
		int bitmapDegree;
		Bitmap upBitmap;
		bitmapDegree = getBitmapDegree(path);
		Log.d(LogTag, "图片角度：" + bitmapDegree);
		
		data = fileToByteArray(path);
		// The size check uses integer KB: 512,000 bytes gives 500 and stays at full size, while
		// 513,024 bytes gives 501 and is downsampled through getimage.
		if (data != null) {
			// 判断是否大于500k，如果大于就压缩
			if ((data.length / 1024) > 500 && !path.substring(path.length() - 3).equalsIgnoreCase("gif")) {
				Log.d(LogTag, "大于500KB");
				upBitmap = getimage(path);
				// 角度不为0表示旋转过
				if (bitmapDegree != 0) {
					// Adding 360 leaves the rotation unchanged, since 90 becomes 450, the same
					// turn.
					bitmapDegree = bitmapDegree + 360;
					upBitmap = rotateBitmapByDegree(upBitmap, bitmapDegree);
				}
				// A null bitmap means decoding failed, and the method then falls through to return
				// null.
				if (upBitmap != null)
					return getBitmapByte(upBitmap);

			} else {
				// 不压缩，直接使用源图片
				Log.d(LogTag, "不大于500KB");

				Bitmap uploadBitmap = getBitmapFromByte(data);
				// 角度不为0表示旋转过
				if (bitmapDegree != 0) {
					bitmapDegree = bitmapDegree + 360;
					uploadBitmap = rotateBitmapByDegree(uploadBitmap, bitmapDegree);
				}
				if (uploadBitmap != null)
					return getBitmapByte(uploadBitmap);

			}
		}
		
		return null;
	}

	/**
	 * gif转成byte数组
	 * 
	 * @param path
	 * @return
	 */
	private static byte[] gifToByteArray(String path) {
		byte[] data = null;
		data = fileToByteArray(path);
		if (data != null) {
			Bitmap uploadBitmap = getBitmapFromByte(data);
			if (uploadBitmap == null || uploadBitmap.toString().length() == 0) {
				// 图片不存在 do nothing
			} else {
				ByteBuffer buffer = ByteBuffer.allocate(uploadBitmap.getWidth() * uploadBitmap.getHeight() * 4);
				uploadBitmap.copyPixelsToBuffer(buffer);
				data = buffer.array();
			}
		}
		return data;
	}

	/**
	 * 文件转byte数组
	 * 
	 * @param path
	 * @return
	 */
	private static byte[] fileToByteArray(String path) {
		byte[] data = null;
		try {
			// Reads the whole file into memory in 1 KB chunks; a missing or unreadable file gives
			// null.
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(path));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] temp = new byte[1024];
			int size = 0;
			while ((size = in.read(temp)) != -1) {
				out.write(temp, 0, size);
			}
			in.close();
			data = out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * 用于解决上传图片旋转角度问题 读取图片属性：旋转的角度
	 * 
	 * @param path
	 *            图片绝对路径
	 * @return degree旋转的角度
	 */
	private static int getBitmapDegree(String path) {
		int degree = 0;
		try {
			// 从指定路径下读取图片，并获取其EXIF信息
			ExifInterface exifInterface = new ExifInterface(path);
			// 获取图片的旋转信息
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three pure rotations map to degrees. Every other EXIF orientation,
			// including mirrored ones, and any unreadable file give 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/*
	 * 旋转图片 @param degree
	 * 
	 * @param bm @return Bitmap
	 */
	private static Bitmap rotateBitmapByDegree(Bitmap bm, int degree) {
		Bitmap returnBm = null;
		// 根据旋转角度，生成旋转矩阵
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		try {
			// 将原始图片按照旋转矩阵进行旋转，并得到新的图片
			returnBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If rotation fails, the original bitmap is returned unchanged.
		if (returnBm == null) {
			returnBm = bm;
		}
		// createBitmap can return the same bitmap, so the source is recycled only when a new one
		// was made. Callers must use the returned bitmap and not bm afterwards.
		if (bm != returnBm) {
			bm.recycle();
		}
		return returnBm;
	}

}
