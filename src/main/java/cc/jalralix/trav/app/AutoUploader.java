/*
 * Uploads locally recorded diary changes to a server from a background job. execute first zips and
 * uploads every diary marked as removed, then walks the change folders: for each one it uploads
 * the diary file with its cover image, then each page folder's merged change json with the page's
 * images. Local change json is deleted only after the server answers with status ok, so anything
 * that fails is sent again on a later run. Outcomes are gathered into an UploadStatus whose three
 * status codes are ordered so that Math.max keeps the worst one seen, plus a list of coded errors.
 */
package cc.jalralix.trav.app;

import android.app.job.JobParameters;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;

import cc.jalralix.trav.diary.Diary;
import cc.jalralix.trav.diary.DiaryFile;
import cc.jalralix.trav.http.HttpConnection;
import cc.jalralix.trav.http.HttpPostConnection;
import cc.jalralix.trav.pageList.DiaryGson;
import cc.jalralix.trav.pageList.WebDiary;
import cc.jalralix.trav.profile.UserProfile;
import cc.jalralix.trav.services.UploadDiaryService;
import cc.jalralix.trav.util.Util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

import world.trav.App;
import world.trav.util.Log;

/**
 * Runs the whole upload off the main thread for UploadDiaryService; the job's parameters arrive as
 * params, and there is no progress or result value.
 */
public class AutoUploader extends AsyncTask<JobParameters, Void, Void> {
	/**
	 * Supplies the application context for file and profile lookups, and receives the jobFinished
	 * call when the run ends.
	 */
	private final UploadDiaryService service;

	public AutoUploader(UploadDiaryService service) {
		this.service = service;
	}

	@Override
	protected Void doInBackground(JobParameters... params) {
		Log.i(App.Companion.getLOG_SERVICE(), "running upload diary service...");
		// The UploadStatus returned here is discarded, so the outcome of a scheduled run is
		// visible only in the log.
		execute(this.service.getApplicationContext());
		Log.i(App.Companion.getLOG_SERVICE(), "finish running upload diary service");
		// jobFinished exists only from API 21. params[0] must be the job's parameters. Passing
		// false asks the scheduler not to reschedule this run.
		if(Build.VERSION.SDK_INT >= 21){
			this.service.jobFinished(params[0], false);
		}
		return null;
	}

	/**
	 * Uploads changes for one diary: every removed diary is still uploaded first, but only change
	 * folders whose names begin with the diary's change folder name are processed. Unlike the
	 * overload without an id, the matched folders are not passed to DiaryFile.sortFile.
	 */
	public static UploadStatus execute(Context context, final String diaryId){

		UploadStatus uploadStatus = new UploadStatus();
		uploadStatus.status = UploadStatus.STATUS_COMPLETE_WITHOUT_ERROR;

		File[] removedDiaryFiles = DiaryFile.listRemovedDiaryFiles(context);
		// Removed diaries are handled before any change folder, and their outcome never reaches
		// uploadStatus.
		if(removedDiaryFiles != null && removedDiaryFiles.length > 0){
			Log.i(App.Companion.getLOG_I(),"upload removed diary files");

			AutoUploader.uploadRemoveDiaryFiles(context, removedDiaryFiles);
		}
		File diaryFile = DiaryFile.getDiaryFolder(context);

		// retrieve the change folders of this diary
		File[] diaryChangeFolder = diaryFile.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String s) {
				// Matching is by prefix, so any directory whose name begins with this folder's
				// name is included as well.
				File file = DiaryFile.getDiaryChangeFolder(context, diaryId);
				return s.startsWith(file.getName()) && new File(dir, s).isDirectory();
			}
		});

		// listFiles returns null when the diary folder is missing or cannot be read; that case
		// counts as nothing to upload, not as an error.
		if(diaryChangeFolder == null) {
			uploadStatus.status = UploadStatus.STATUS_COMPLETE_WITHOUT_ERROR;
			uploadStatus.message = "no diary change folder";
			return uploadStatus;
		}

		uploadDiaryChanges(context, uploadStatus, diaryFile, diaryChangeFolder);

		return uploadStatus;
	}

	/**
	 * Uploads changes for all diaries: every directory in the diary folder whose name starts with
	 * "change" is treated as a change folder.
	 */
	public static UploadStatus execute(Context context){
		UploadStatus uploadStatus = new UploadStatus();
		uploadStatus.status = UploadStatus.STATUS_COMPLETE_WITHOUT_ERROR;

		File[] removedDiaryFiles = DiaryFile.listRemovedDiaryFiles(context);
		if(removedDiaryFiles != null && removedDiaryFiles.length > 0){
			Log.i(App.Companion.getLOG_I(),"upload removed diary files");

			AutoUploader.uploadRemoveDiaryFiles(context, removedDiaryFiles);
		}
		File diaryFile = DiaryFile.getDiaryFolder(context);
		File[] diaryChangeFolder = diaryFile.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File file, String s) {
				return s.startsWith("change") && new File(file, s).isDirectory();
			}
		});

		if(diaryChangeFolder == null) {
			uploadStatus.status = UploadStatus.STATUS_COMPLETE_WITHOUT_ERROR;
			uploadStatus.message = "no diary change folder";
			return uploadStatus;
		}

		// sort file
		DiaryFile.sortFile(diaryChangeFolder);

		uploadDiaryChanges(context, uploadStatus, diaryFile, diaryChangeFolder);

		return uploadStatus;
	}

	/**
	 * Handles each change folder in turn, with the diary-level json first and then the page
	 * folders. A missing diary file, missing user id or failed upload is recorded in uploadStatus
	 * and processing moves on to the next folder or page, so one bad entry does not stop the
	 * others.
	 */
	private static void uploadDiaryChanges(Context context, UploadStatus uploadStatus, File diaryFile, File[] diaryChangeFolder) {
		// iterates through all diary change folder
		// and build map for changes
		for(File folder: diaryChangeFolder){
			// The diary file is found from the folder name. For example, folder "change.42" gives
			// DiaryFile.buildDiaryFileName("42") inside the diary folder.
			File fs = new File(diaryFile, DiaryFile.buildDiaryFileName(folder.getName().replace("change.", "")));
			if(!fs.exists()){
				Log.wtf(App.Companion.getLOG_SERVICE(), "diary file not exist: " + fs.getPath());

				// mark the status as completed with error
				uploadStatus.status = Math.max(uploadStatus.status, UploadStatus.STATUS_COMPLETE_WITH_ERROR);
				uploadStatus.addError(UploadStatus.ERROR_DIARY_FILE_MISSING, fs.getPath() + " is missing");
				continue;
			}

			// check for json file
			File[] jsonFiles = folder.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".json");
				}
			});

			// zip diary info first, and upload it onto server
			if(jsonFiles.length>0) {
				DiaryFile.sortFile(jsonFiles);
				UploadStatus diaryChangeUploadSt = AutoUploader.uploadDiaryChangeFile(context, fs, jsonFiles);
				uploadStatus.status = Math.max(uploadStatus.status, diaryChangeUploadSt.status);
				for(HashMap<Integer,String> e: diaryChangeUploadSt.error){
					uploadStatus.addError(e);
				}
			}

			// retrieve all page folder, sort by page number
			File[] pageFolders = folder.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					File dirFs = new File(dir, name);
					return dirFs.isDirectory();
				}
			});
			DiaryFile.sortFile(pageFolders);

			// for each page folder, zip it and upload it onto server
			for(File pageFolder: pageFolders){
				// list json file in this folder and sort it
				File[] files = pageFolder.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.endsWith(".json");
					}
				});

				// A page with no pending json has nothing to send and is skipped.
				if(files == null || files.length == 0) {
					continue;
				}

				DiaryFile.sortFile(files);

				// build the map for changes
				Map<String, Object> changeInfo = buildChangeData(files);
				Log.i(App.Companion.getLOG_SERVICE(), "loaded all page changes for " + pageFolder.getName());

				// start constructing the page zip file
				File diaryPageZipFs = createPageZip(context, fs, pageFolder, changeInfo, uploadStatus);

				if(!diaryPageZipFs.exists()){
					Log.wtf(App.Companion.getLOG_SERVICE(), "Failed to zip page " + pageFolder.getName());
					continue;
				}

				// zip complete, now upload the zip file to the server
				// get user's id
				String userId = UserProfile.getInstance(context).getId();

				if(userId == null){
					uploadStatus.status = UploadStatus.STATUS_FAILED;
					uploadStatus.addError(UploadStatus.ERROR_USERPROFILE_MISSING,"user profile is missing");
					Log.wtf(App.Companion.getLOG_SERVICE(), "User ID is undefined. Failed to upload diary");
					continue;
				}

				// upload deletes the zip on success. The page json is removed here so the next run
				// does not send it again; after a failure it stays for a retry.
				boolean isUploadSuccess = upload(context, diaryPageZipFs, userId);
				if(isUploadSuccess){
					// upload success, now delete all files
					for (File file: files) {
						file.delete();
					}
				} else {
					// upload failed, don't delete the json
					uploadStatus.status = UploadStatus.STATUS_FAILED;
					uploadStatus.addError(UploadStatus.ERROR_FAILED_TO_UPLOAD, "failed to upload");
				}
			}
		}
	}

	/**
	 * Turns each removed-diary marker into a zip and uploads it. For a file named
	 * removed.diary.42.json, the zip is diary.42.zip in the same folder and holds one entry,
	 * diary.42.json. If zipping fails or the user id is missing, the method returns and leaves the
	 * remaining markers for a later run; a failed upload only moves on to the next marker.
	 */
	private static void uploadRemoveDiaryFiles(Context context,File[] removedDiaryFiles) {
		// load the file, construct it and upload to server
		for(File file : removedDiaryFiles){
			String id = file.getName();
			id = id.replace(".json",".zip");
			id = id.replace("removed.","");
			File zipFile = new File(file.getParent(),id);

			// The marker json is zipped on its own, with no attachments and no status object to
			// report into.
			AutoUploader.createDiaryFileZip(context, file, id.replace(".zip",".json"), zipFile);

			if(!zipFile.exists()){
				Log.wtf(App.Companion.getLOG_SERVICE(),"failed to zip diary " + zipFile.getName());
				return;
			}

			// get user's id
			String userId = UserProfile.getInstance(context).getId();

			if(userId == null){
				Log.wtf(App.Companion.getLOG_SERVICE(), "User ID is undefined. Failed to upload removed diary");
				return;
			}

			Log.i(App.Companion.getLOG_SERVICE(), "upload removed diary file");
			boolean success = upload(context, zipFile, userId);
			if(success){
				// The diary id is recovered by stripping the names, for example "diary.42.zip"
				// becomes "42", and that diary's change folder is removed along with its pending
				// changes.
				File diaryChangeFolder = DiaryFile.getDiaryChangeFolder(context,
						id.replace(".zip", "").replace("diary.", ""));
				try {
					DiaryFile.deleteDirectories(diaryChangeFolder);
				} catch (FileNotFoundException ignored) {
					// directories do not exists, this is for making sure.
				}

				// remove the json file as well
				if(file.exists()) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Merges the top-level keys of every json file into one map, with the later file winning. An
	 * unreadable file, or one Gson rejects with IllegalStateException or JsonParseException, is logged and skipped. Gson
	 * turns nested objects into LinkedTreeMap and arrays into ArrayList, and createPageZip's casts
	 * rely on that.
	 */
	private static Map<String,Object> buildChangeData(File[] files){
		Map<String, Object> changeInfo = new HashMap<>();
		for (File file: files){
			// load the json file
			FileReader fileReader = null;
			try {
				fileReader = new FileReader(file.getAbsoluteFile());
				Gson gson = new Gson();
				// A TypeToken is needed because the generic Map type is erased at runtime.
				Type type = new TypeToken<Map<String, Object>>() {}.getType();

				Map<String, Object> tempResult = gson.fromJson(fileReader, type);
				// Gson returns null for an empty file, which adds nothing to the merged map.
				if(tempResult != null) {
					changeInfo.putAll(tempResult);
				}
			} catch (FileNotFoundException | IllegalStateException | JsonParseException e) {
				Log.wtf(App.Companion.getLOG_SERVICE(), "file not found:"+file.getPath());
			} finally {
				// The reader is closed in finally, so a parse failure does not leave the file
				// open.
				try {
					if(fileReader != null) {
						fileReader.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return changeInfo;
	}

	/**
	 * Uploads the diary-level change. The zip holds the current diary file under its own name, not
	 * the change json, plus the cover image. The change json is read only to find the cover, and
	 * all of it is deleted once the upload succeeds. The zip sits beside the change json and is
	 * named after the diary file, so X.json becomes X.zip.
	 */
	private static UploadStatus uploadDiaryChangeFile(Context context, File diaryFile, File[] jsonFiles){
		UploadStatus uploadStatus = new UploadStatus();
		uploadStatus.status = UploadStatus.STATUS_COMPLETE_WITHOUT_ERROR;

		// load the file, construct it and upload to server
		File lastJsonFile = jsonFiles[jsonFiles.length-1];
		String id = diaryFile.getName().replace(".json", "");
		File zipFile = new File(lastJsonFile.getParent(),id+".zip");

		Gson gson = DiaryGson.getInstance();
		Diary diary = null;

		FileReader fileReader = null;
		List<File> attachedFiles = new ArrayList<>();
		try{
			fileReader = new FileReader(lastJsonFile.getAbsoluteFile());
			diary = gson.fromJson(fileReader, Diary.class);

			// The resized copy in the ImageCacher diary cache folder, matched by file name, is
			// preferred over the original. If neither exists, the error is recorded but the zip is
			// still built without a cover.
			if(diary != null && diary.getCoverUri() != null){
				// attach the image to the zip file
				File coverFile = new File(diary.getCoverUri().getPath());
				File resizedCover = new File(ImageCacher.getDiaryCacheFolder(context,
						diary.getId()),coverFile.getName());

				if(!coverFile.exists() && !resizedCover.exists()) {
					// cover file is missing, update the status report
					uploadStatus.status = UploadStatus.STATUS_COMPLETE_WITH_ERROR;
					uploadStatus.addError(UploadStatus.ERROR_IMAGE_MISSING, "file " + diary.getCoverUri().getPath() + " is missing");
				}

				if (resizedCover.exists()) {
					attachedFiles.add(resizedCover);
				} else if (coverFile.exists()) {
					attachedFiles.add(coverFile);
				}
			}
		} catch (FileNotFoundException | JsonParseException e) {
			e.printStackTrace();
		} finally {
			try {
				if(fileReader != null) {
					fileReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		File[] attachments = attachedFiles.toArray(new File[attachedFiles.size()]);
		createDiaryFileZip(context, diaryFile, diaryFile.getName(), zipFile, attachments, uploadStatus);

		// createDiaryFileZip deletes the zip after any failure, so its existence is the success
		// signal.
		if(!zipFile.exists()){
			Log.wtf(App.Companion.getLOG_SERVICE(), "failed to zip diary " + zipFile.getName());
			return uploadStatus;
		}

		// zip complete, now upload the zip file to the server
		// get user's id
		String userId = UserProfile.getInstance(context).getId();

		if(userId == null){
			Log.wtf(App.Companion.getLOG_SERVICE(),"User ID is undefined. Failed to upload diary");
			uploadStatus.status = UploadStatus.STATUS_FAILED;
			uploadStatus.addError(UploadStatus.ERROR_USERPROFILE_MISSING, "user profile is missing");
			return uploadStatus;
		}

		boolean isSuccess = upload(context, zipFile, userId);
		if(isSuccess){
			// upload success, now delete all files
			for (File file: jsonFiles) {
				file.delete();
			}
		} else {
			// upload failed, don't delete the json
			uploadStatus.status = UploadStatus.STATUS_FAILED;
			uploadStatus.addError(UploadStatus.ERROR_FAILED_TO_UPLOAD,"failed to upload");
		}

		return uploadStatus;
	}

	/**
	 * POSTs the zip with its file name and the user id to the server URL plus
	 * "/api/m/user/<userId>/diary". It returns true only when the HTTP code is 200 and the status
	 * from the last response line is "ok" in any case. Any exception, including malformed JSON or
	 * a missing key, is logged and gives false.
	 */
	private static boolean upload(Context context, File file, String userId){
		// build URL address for upload
		String serverURL = ServerRequest.getServerURL(context);
		String urlAddress = serverURL+"/api/m/user/"+userId+"/diary";

		Log.i(App.Companion.getLOG_SERVICE(), "upload diary change file, connect server at URL "+ urlAddress);

		// connect server
		HttpConnection connection = new HttpPostConnection(urlAddress);
		connection.addData("filename", file.getName());
		connection.addData("user_id",userId);
		connection.addFile("uploaded_file",file);

		BufferedReader bufferedReader = null;
		try{
			connection.exec();

			int responseCode = connection.getResponseCode2();
			String responseMessage = connection.getResponseMessage2();

			if(responseCode == 200){
				Log.i(App.Companion.getLOG_SERVICE(), "server return ok");
				bufferedReader = new BufferedReader(
						new InputStreamReader(connection.getInputStream2()));

				ResponseObject ro = new ResponseObject();

				String str;
				// Each response line is parsed as a separate JSON object; ro keeps only the values
				// from the last line.
				while ((str = bufferedReader.readLine()) != null) {
					JSONObject jsonObject = new JSONObject(str);
					ro.status = jsonObject.getString("status");
					if(ro.status.equals("ok")){
						JSONObject webDiaryJsonObj = jsonObject.getJSONObject("web_diary");
						ro.webDiaryId = webDiaryJsonObj.getString("web_diary_id");

						// Page zips and diary zips are named the same way, so both resolve to the
						// same local diary id and write the same web diary file.
						String diaryId = DiaryFile.getIdFromDiaryZipFile(file.getName());

						WebDiary webDiary = new WebDiary();
						webDiary.localDiaryId = diaryId;
						webDiary.diaryId = webDiaryJsonObj.getString("web_diary_id");
						webDiary.userId = webDiaryJsonObj.getString("user_id");
						webDiary.coverUrl = webDiaryJsonObj.getString("cover_url");

						Gson gson = new Gson();
						String jsonObjStr = gson.toJson(webDiary);
						File diaryFile = DiaryFile.getWebDiaryFile(context, diaryId);
						// The server's web diary details are saved as JSON and overwrite any
						// earlier file for this diary.
						FileWriter fileWriter = new FileWriter(diaryFile);
						BufferedWriter writer = new BufferedWriter(fileWriter);
						try {
							writer.write(jsonObjStr);
						} finally {
							writer.close();
							fileWriter.close();
						}
					}
					// A reply that is not ok must carry "reason"; if it is missing, getString
					// throws and the upload counts as failed.
					if(!ro.status.equals("ok")){
						ro.reason = jsonObject.getString("reason");
					}
				}
				bufferedReader.close();

				// With an empty body, status stays at its initial empty string, and the upload
				// counts as failed.
				if(ro.status.toLowerCase().equals("ok")){
					Log.i(App.Companion.getLOG_SERVICE(), "server app return ok. upload ok");
					// success, delete zip file as well
					if(file.exists()){
						file.delete();
					}
					return true;
				} else {
					String reason = ro.reason == null ? "" : ro.reason;
					Log.wtf(App.Companion.getLOG_SERVICE(), "server app return fail status. " + reason);
				}
			} else {
				Log.i(App.Companion.getLOG_SERVICE(), "server return error code "+responseCode+". Message "+responseMessage);
			}
		} catch(Exception e){
			Log.wtf(App.Companion.getLOG_SERVICE(), "error upload the diary file to server " + e.getLocalizedMessage());
		} finally {
			// Closing again after the explicit close has no effect, and the connection is always
			// released even when exec or parsing throws.
			closeQuietly(bufferedReader);
			connection.disconnect();
		}

		return false;
	}

	/**
	 * Zips a single json with no attachments and no status to report into; used for removed
	 * diaries.
	 */
	private static void createDiaryFileZip(Context context, File jsonFile, String filename, File zipFile){
		createDiaryFileZip(context, jsonFile, filename, zipFile, null, null);
	}

	/**
	 * Writes jsonFile under the entry name filename, then each attachment, replacing any earlier
	 * zip at that path. A missing attachment or any IOException sets fail, and the finished zip is
	 * then deleted, so callers can test success with zipFile.exists().
	 */
	private static void createDiaryFileZip(Context context, File jsonFile, String filename, File zipFile, File[] attachedFiles, UploadStatus uploadStatus){

		boolean fail = false;
		BufferedInputStream bufferedInputStream = null;
		ZipOutputStream zipOutputStream = null;
		try {
			if(zipFile.exists()){
				zipFile.delete();
			}
			// One 1 MiB buffer is reused for every entry in this call.
			int maxChunkSize = 1024*1024;
			byte[] tempData = new byte[maxChunkSize];

			FileOutputStream fileOutputStream = new FileOutputStream(zipFile);
			zipOutputStream = new ZipOutputStream(
					new BufferedOutputStream(fileOutputStream));

			// The entry name comes from the caller, so it can differ from the source file's name,
			// as with removed markers.
			zipOutputStream.putNextEntry(new ZipEntry(filename));

			bufferedInputStream = new BufferedInputStream(new FileInputStream(jsonFile));
			int read = 0;
			while ((read = bufferedInputStream.read(tempData,0,maxChunkSize)) != -1){
				zipOutputStream.write(tempData,0,read);
			}
			bufferedInputStream.close();

			zipOutputStream.closeEntry();

			if(attachedFiles != null){
				for(File attchedFile: attachedFiles){
					// uploadStatus may be null; the missing file is then only logged. The zip is
					// discarded at the end either way.
					if(!attchedFile.exists()){
						Log.wtf(App.Companion.getLOG_I(),"attachment file does not exists");
						fail = true;
						if(uploadStatus != null) {
							uploadStatus.status = UploadStatus.STATUS_COMPLETE_WITH_ERROR;
							uploadStatus.addError(UploadStatus.ERROR_ATTACHMENT_MISSING, "file " + attchedFile.getPath() + " is missing");
						}
						continue;
					}

					File file = attchedFile;

					// jpeg pictures are resized first
					if(attchedFile.getName().toLowerCase().endsWith("jpg") ||
							attchedFile.getName().toLowerCase().endsWith("jpeg")){
						if(!attchedFile.getParent().startsWith("cache")){
							File resizedFs = new File(zipFile.getParent());
							file = createUploadImageFile(context, resizedFs, attchedFile);
						}
					}

					// The entry takes the name of the file actually written, which may be the
					// resized copy.
					zipOutputStream.putNextEntry(new ZipEntry(file.getName()));

					bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
					read = 0;
					while ((read = bufferedInputStream.read(tempData,0,maxChunkSize)) != -1){
						zipOutputStream.write(tempData,0,read);
					}
					bufferedInputStream.close();

					// it is a resized file, delete it
					if((attchedFile.getName().toLowerCase().endsWith("jpg") ||
							attchedFile.getName().toLowerCase().endsWith("jpeg")) &&
							file.getParent().equals(zipFile.getParent())){
						file.delete();
					}

					zipOutputStream.closeEntry();
				}
			}

			// Closing the ZipOutputStream writes the central directory, and the archive cannot be
			// read without it.
			zipOutputStream.close();
			bufferedInputStream.close();
		} catch (IOException e) {
			// Streams are closed quietly and fail is set, so the partial zip is deleted below.
			Log.wtf(App.Companion.getLOG_SERVICE(),"failed to create diary zip: "+e.getLocalizedMessage());
			fail = true;
			closeQuietly(zipOutputStream);
			if(bufferedInputStream != null){
				try {
					bufferedInputStream.close();
				} catch (IOException e2){
					e2.printStackTrace();
				}
			}
		}

		// if an attachment is missing or writing failed, delete the zip as well
		if(fail && zipFile.exists()){
			zipFile.delete();
		}
	}

	private static File createPageZip(Context context, File diaryFile, File pageFolder, Map<String, Object> changeInfo, UploadStatus uploadStatus) {
		// The merged map is turned back into JSON so the server receives a single change document
		// for the page.
		String changeInfoJson = new Gson().toJson(changeInfo);

		// zip for compression
		String diaryPageZip = pageFolder.getPath() +"/"+ diaryFile.getName().replace(".json","")+".zip";
		String diaryId = DiaryFile.getDiaryIdFromDiaryFile(diaryFile);

		// A zip left by an earlier attempt is removed before writing.
		if(new File(diaryPageZip).exists()){
			new File(diaryPageZip).delete();
		}

		int maxChunkSize = 1024*1024;
		byte[] tempData = new byte[maxChunkSize];
		boolean fail = false;

		ZipOutputStream zipOutputStream = null;
		BufferedInputStream bufferedInputStream = null;
		try {
			FileOutputStream fileOutputStream =
					new FileOutputStream(diaryPageZip);
			zipOutputStream =
					new ZipOutputStream(new BufferedOutputStream(fileOutputStream));

			zipOutputStream.putNextEntry(new ZipEntry(diaryFile.getName()));
			bufferedInputStream = new
					BufferedInputStream(new FileInputStream(diaryFile));
			int read = 0;
			while ((read = bufferedInputStream.read(tempData,0,maxChunkSize)) != -1){
				zipOutputStream.write(tempData,0,read);
			}
			bufferedInputStream.close();
			zipOutputStream.closeEntry();

			// write json file
			zipOutputStream.putNextEntry(new ZipEntry(pageFolder.getName()+"/"+pageFolder.getName()+".json"));
			bufferedInputStream = new BufferedInputStream(
					new ByteArrayInputStream(changeInfoJson.getBytes("UTF-8")));
			read =0;
			while ((read = bufferedInputStream.read(tempData,0,maxChunkSize)) != -1){
				zipOutputStream.write(tempData,0,read);
			}
			bufferedInputStream.close();
			zipOutputStream.closeEntry();

			// Only the "itemList" key is examined. The casts assume Gson's shapes: itemList is an
			// ArrayList, and each item and subItem is a LinkedTreeMap.
			for (Map.Entry<String, Object> entry : changeInfo.entrySet()) {
				if(entry.getKey().equals("itemList")){
					ArrayList<Object> items = (ArrayList<Object>) entry.getValue();

					for (Object item : items) {
						// Only items whose "type" is "image" carry files; their "subItem" list
						// holds one entry per image with a "uri" string.
						if(((LinkedTreeMap) item).get("type") != null &&
								((LinkedTreeMap) item).get("type").equals("image")){
							ArrayList<Object> subItems = (ArrayList<Object>) ((LinkedTreeMap) item).get("subItem");

							for(Object subItem: subItems){
								Log.i(App.Companion.getLOG_SERVICE(), "subItem uri: " + ((LinkedTreeMap) subItem).get("uri"));
								Uri uri = Uri.parse((String) ((LinkedTreeMap) subItem).get("uri"));
								File file = new File(uri.getPath());
								// A resized copy in the diary's ImageCacher cache folder, matched
								// by file name, is preferred over the original.
								File resized = new File(ImageCacher.getDiaryCacheFolder(context,
										diaryId),file.getName());

								Log.i(App.Companion.getLOG_SERVICE(), "filename " + file.getName());

								// A missing image sets fail but the loop continues, so every
								// missing image is reported before the zip is discarded.
								if(!file.exists() && !resized.exists()){
									Log.wtf(App.Companion.getLOG_SERVICE(), "Image file does not exists "+file.getPath());
									fail = true;

									uploadStatus.status = Math.max(uploadStatus.status, UploadStatus.STATUS_COMPLETE_WITH_ERROR);
									uploadStatus.addError(UploadStatus.ERROR_IMAGE_MISSING, file.getPath() + " is missing");
									continue;
								}

								// The entry is opened before resizing, so an IOException from
								// createUploadImageFile is caught below and fails the zip.
								zipOutputStream.putNextEntry(new ZipEntry(pageFolder.getName()+"/"+file.getName()));

								// With no cached copy, the original is resized into the page
								// folder.
								if(!resized.exists()){
									resized = createUploadImageFile(context, pageFolder, file);
								}

								bufferedInputStream =
										new BufferedInputStream(new FileInputStream(resized));
								read = 0;
								while ((read = bufferedInputStream.read(tempData,0,maxChunkSize)) != -1){
									zipOutputStream.write(tempData,0,read);
								}
								bufferedInputStream.close();

								zipOutputStream.closeEntry();

								// delete the resized image after creating the zip file
								if(resized.exists() && resized.getParent().equals(pageFolder.getPath())) {
									resized.delete();
								}
							}
						}
					}
				}
			}

			zipOutputStream.close();
		} catch (FileNotFoundException e) {
			Log.wtf(App.Companion.getLOG_SERVICE(), "file not found:" + e.getLocalizedMessage());
			fail = true;
		} catch (IOException e) {
			Log.wtf(App.Companion.getLOG_SERVICE(), "failed to create zip entry:"+e.getLocalizedMessage());
			fail = true;
		} finally {
			closeQuietly(bufferedInputStream);
			closeQuietly(zipOutputStream);
		}
		// if one of the image is missing or zipping failed, fail this upload
		if(fail){
			if(new File(diaryPageZip).exists()) {
				new File(diaryPageZip).delete();
			}
			return new File(diaryPageZip + ".error");
		}

		return new File(diaryPageZip);
	}

	/**
	 * Holds the fields parsed from the server's reply in upload, with toString formatting them as
	 * a single line.
	 */
	private static class ResponseObject{
		int httpResponse;
		String httpMessage;

		String status;
		String reason;

		String webDiaryId;

		/**
		 * Strings start empty rather than null, so the status comparisons in upload work even when
		 * the body has no lines.
		 */
		ResponseObject(){
			httpMessage = "";
			status = "";
			reason = "";
			webDiaryId = "";
		}

		@Override
		public String toString(){
			return "HTTP RSP CODE:"+httpResponse+",HTTP MSG:"+httpMessage+",status:"+status+",reason:"+reason+",diaryId:"+webDiaryId;
		}
	}

	/**
	 * Tolerates null and only prints close failures, so a finally block cannot replace the
	 * method's own result with an exception.
	 */
	private static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@NonNull
	public static File createUploadImageFile(Context context, File resizedFs, File attachedFile) throws IOException {
		return Util.createResizedImage(context, resizedFs, attachedFile, 700);
	}

	/**
	 * Status codes rise with severity (1 < 2 < 3), so Math.max keeps the worst outcome. Error
	 * codes are a separate numbering and sit in the error list.
	 */
	public static class UploadStatus {
		public static final int STATUS_COMPLETE_WITHOUT_ERROR = 1;
		public static final int STATUS_COMPLETE_WITH_ERROR = 2;
		public static final int STATUS_FAILED = 3;

		public static final int ERROR_DIARY_FILE_MISSING = 1;
		public static final int ERROR_IMAGE_MISSING = 2;
		public static final int ERROR_USERPROFILE_MISSING = 3;
		public static final int ERROR_FAILED_TO_UPLOAD = 4;
		public static final int ERROR_ATTACHMENT_MISSING = 5;

		public int status;
		public String message;
		/**
		 * Each error is a one-entry map from code to message, so the list keeps the order and any
		 * duplicates.
		 */
		public final ArrayList<HashMap<Integer,String>> error;

		public UploadStatus(){
			status = STATUS_COMPLETE_WITHOUT_ERROR;
			error = new ArrayList<>();
		}

		/**
		 * Despite its name, path holds the message text stored for the code.
		 */
		public void addError(int errorCode, String path) {
			HashMap<Integer, String> errorDetail = new HashMap<>();
			errorDetail.put(errorCode, path);
			error.add(errorDetail);
		}

		/**
		 * The given map is added as is, so it is shared with the UploadStatus it came from.
		 */
		public void addError(HashMap<Integer, String> e) {
			error.add(e);
		}
	}
}
