/*
 * Creates a new task or updates an existing one on the server after uploading its local files. A
 * constructor picks the mode and fills the shared fields and pendingFiles. start() runs a
 * SubmitTask on BaseRequest.executor, while startSync() runs the same steps inline.
 * SubmitTask.uploadAndSubmit uploads each non-HTTP file, rewrites its URL and sorts it into
 * uploadedFiles or uploadedAttachments, then calls ServerApi.createTaskRecord or setTaskContent
 * with '|'-joined strings built from those lists. finishSubmit reports the outcome through
 * TaskCallback and, on success, stores the job in ChatDataManager.
 */
package com.smart.base;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.smart.content.CreateTaskResult;
import com.smart.content.GroupFileListContent;
import com.smart.content.JobDetailResultContent;
import com.smart.content.JobListContent;
import com.smart.content.UploadFileContent;
import com.smart.content.UploadFileResultContent;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class CreateAndModifyTask {

    /**
     * Progress and result hooks for one run. onFileUploaded and onFileUploadFailed fire from
     * inside uploadAndSubmit, so under start() they run on the executor thread. start, onFinish
     * and the final onJobResult or onSubmitFailed come from the AsyncTask hooks; under startSync
     * every callback runs on the caller's thread.
     */
    public interface TaskCallback {
        void start();

        void onFinish();

        void onFileUploadFailed(FileContent file);

        void onJobResult(JobListContent.JobItemContent job);

        void onFileUploaded(String oldLocalPath, String newServerUrl);

        void onSubmitFailed(ArrayList<FileContent> files);
    }

    private static final int MSG_STATE_RESERVED = 3;
    /**
     * Message.what values read by dispatchMessage, which handles the message inside the same call
     * instead of posting it to a Handler.
     */
    private static final int MSG_FILE_FAILED = 0;
    private static final int MSG_JOB_ITEM_FAILED = 1;
    private static final int MSG_ALL_FAILED = 2;

    /**
     * fromType value that marks a group origin. Any other fromType, or an empty groupId, makes
     * every constructor force shareScope to owner_only.
     */
    public static final String EXTRA_FROM_GROUP_ID = "from_group_id";
    public static final String EXTRA_CUSTOMER_ID = "customer_id";
    public static final String EXTRA_ANOTHER_USER_ID = "another_user_id";
    public static final String TASK_SOURCE_DISCUSS = "TASK_FROM_DISCUSS";

    private TaskCallback listener;
    /**
     * Every file the run handles, added by the constructors and collectJobFiles. uploadAndSubmit
     * rewrites entries in place, so after a run they hold server URLs or, for type files, record
     * ids.
     */
    private ArrayList<FileContent> pendingFiles = new ArrayList<FileContent>();
    /**
     * Files whose URLs and lengths go into the plain URL and length strings: HTTP URLs of any type
     * kept as they are, plus uploaded pictures and voice.
     */
    private ArrayList<FileContent> uploadedFiles = new ArrayList<FileContent>();
    /**
     * Uploaded entries of type files whose file record was created; their url now holds the record
     * id, and they feed joinFileUrlsWithPrefix.
     */
    private ArrayList<FileContent> uploadedAttachments = new ArrayList<FileContent>();
    /**
     * List passed to createTaskRecord; the three new-task constructors replace null with an empty
     * list.
     */
    private ArrayList<String> userIds = null;
    /**
     * Set only by the third constructor. It is serialized by jobDetailsJson and scanned by
     * collectJobFiles for more files.
     */
    private ArrayList<JobDetailResultContent.JobDetailContent> jobDetails = null;
    private boolean isNewTask;
    private String fromType = "";
    private String groupId = "";
    private String sourceId = "";
    private String name = "";
    private String description = "";
    private String taskId = "";
    /**
     * When non-empty, joinFileUrls and joinFileLengths return empty strings and the prefix leads
     * the attachment string instead.
     */
    private String prefix = "";
    private String taskTitle = "";
    private String channelId = "";
    private String deviceId = "";
    private String startTime = "";
    private String endTime = "";
    private String status = "0";
    private String remark = "";
    private String shareScope = "group_all";
    /**
     * Read once, at construction. If it is null, uploadAndSubmit does nothing, so finishSubmit
     * reports failure.
     */
    private UserProfile userProfile = UserSession.getCurrentUser();
    ArrayList<String> receiverIds = null;
    ArrayList<String> memberIds = null;

    /**
     * Uses BaseRequest.executor rather than AsyncTask's default executor; onPreExecute runs on the
     * thread that calls this.
     */
    public void start() {
        new SubmitTask().executeOnExecutor(BaseRequest.executor);
    }

    // Runs the whole upload and submit on the calling thread.
    public void startSync() {
        // The AsyncTask is never executed: its hooks are called as plain methods, so createResult,
        // set in uploadAndSubmit, is read back by finishSubmit on the same object.
        SubmitTask task = new SubmitTask();
        task.onPreExecute();
        task.uploadAndSubmit();
        task.finishSubmit(null);
    }

    /**
     * One file of the task. url starts as a local path or an HTTP URL and is replaced after upload
     * by the server URL or, for type files, by the record id.
     */
    public static class FileContent implements Parcelable {
        private String url;
        private String length;
        private String type;
        private String title;
        private String note = "";
        private String fileId = "";

        /**
         * Sets the type from the URL: voice when CommonUtils.isAmrFile accepts it, pic for
         * anything else. Callers with other kinds of file set the type afterwards, as
         * collectJobFiles does.
         */
        public FileContent(String url, String length) {
            this.url = url;
            this.length = length;
            if (CommonUtils.isAmrFile(url)) {
                this.type = "voice";
            } else {
                this.type = "pic";
            }
        }

        public String getUrl2() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setLength(String length) {
            this.length = length;
        }

        public String getLength() {
            return length;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public String getNote() {
            return note;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public String getFileId() {
            return fileId;
        }

    }

    /**
     * New-task mode with one optional image. scopeUserIds is stored as remark and descriptions as
     * prefix; deviceId and channelId come from CommonUtils.getOneHourLater and getTwoHoursLater.
     */
    public CreateAndModifyTask(String fromGroupIds, String scopeUserIds, String fromTypes,String titles, FileContent remarkInfo, String descriptions, ArrayList<String> fileUrls2, ArrayList<String> fileLengths, TaskCallback listener) {
        this.listener = listener;
        this.fromType = fromTypes;
        this.groupId = fromGroupIds;
        this.remark = scopeUserIds;
        this.name = titles;
        this.isNewTask = true;
        deviceId = CommonUtils.getOneHourLater();
        channelId = CommonUtils.getTwoHoursLater();
        this.prefix = descriptions;
        // Group scope applies only when fromType equals the group origin and groupId is non-empty.
        // fromType must not be null, or equals throws.
        if (!this.fromType.equals(EXTRA_FROM_GROUP_ID)
                || this.groupId.equals("")) {
            this.shareScope = "owner_only";
        }

        // upload img
        if (remarkInfo != null && !remarkInfo.getUrl2().equals("")) {
            pendingFiles.add(remarkInfo);
        }

        if (this.userIds == null) {
            userIds = new ArrayList<String>();
        }
        this.receiverIds = fileUrls2;
        this.memberIds = fileLengths;
    }

    /**
     * New-task mode like the first constructor, but it also sets taskId and sourceId (from
     * createTimes) and takes the userIds list from endTimes.
     */
    public CreateAndModifyTask(String taskIds, String fromTypes, String fromGroupIds, String createTimes, String titles, String statuss, FileContent remarkInfo, String descriptions, ArrayList<String> fileUrls2, ArrayList<String> fileLengths, ArrayList<String> endTimes, TaskCallback listener) {
        this.listener = listener;
        this.fromType = fromTypes;
        this.groupId = fromGroupIds;
        if (!this.fromType.equals(EXTRA_FROM_GROUP_ID)
                || this.groupId.equals("")) {
            this.shareScope = "owner_only";
        }
        this.sourceId = createTimes;
        this.name = titles;
        this.prefix = descriptions;
        isNewTask = true;
        this.taskId = taskIds;
        deviceId = CommonUtils.getOneHourLater();
        channelId = CommonUtils.getTwoHoursLater();

        this.userIds = endTimes;

        // upload img
        if (remarkInfo != null && !remarkInfo.getUrl2().equals("")) {
            pendingFiles.add(remarkInfo);
        }
        if (this.userIds == null) {
            userIds = new ArrayList<String>();
        }

        this.receiverIds = fileUrls2;
        this.memberIds = fileLengths;
    }

    /**
     * New-task mode carrying every field. The caller's shareScope can still be overridden by the
     * group check below, and files from the job details are queued by collectJobFiles after the
     * caller's files.
     */
    public CreateAndModifyTask(String taskIds, String fromTypes, String fromGroupIds, String titles, String channelIds, String statusModifyTime, String expireTime, String hightLight, String content, String descriptions, String shareScope, ArrayList<FileContent> fileContent, ArrayList<String> fileUrls2, ArrayList<String> fileLengths, ArrayList<String> remarkImageUrls, ArrayList<JobDetailResultContent.JobDetailContent> status, TaskCallback listener) {
        this.listener = listener;
        this.fromType = fromTypes;
        this.groupId = fromGroupIds;
        this.name = titles;
        this.isNewTask = true;
        this.channelId = channelIds;
        this.deviceId = statusModifyTime;
        this.taskTitle = expireTime;
        this.taskId = taskIds;
        this.startTime = hightLight;
        this.endTime = content;
        this.userIds = remarkImageUrls;
        this.jobDetails = status;
        this.remark = descriptions;
        this.shareScope = shareScope;
        if (!this.fromType.equals(EXTRA_FROM_GROUP_ID)
                || this.groupId.equals("")) {
            this.shareScope = "owner_only";
        }

        // upload img
        if (fileContent != null && !fileContent.isEmpty()) {
            pendingFiles.addAll(fileContent);
        }

        // Must run after jobDetails is assigned, since it reads that field. Job files are appended
        // after fileContent, which keeps that upload order.
        collectJobFiles();

        if (this.userIds == null) {
            userIds = new ArrayList<String>();
        }
        this.receiverIds = fileUrls2;
        this.memberIds = fileLengths;
    }

    /**
     * Update mode: isNewTask is false, so uploadAndSubmit calls setTaskContent and
     * setTaskContentRich. userIds stays null, and that path never reads it.
     */
    public CreateAndModifyTask(String taskIds, String titles, String descriptions, String status, String fromTypes, String sourceIds, ArrayList<FileContent> fileContent, TaskCallback listener) {
        this.listener = listener;
        this.taskId = taskIds;
        this.name = titles;
        this.description = descriptions;
        this.isNewTask = false;
        this.status = status;
        this.fromType = fromTypes;
        this.groupId = sourceIds;
        if (!this.fromType.equals(EXTRA_FROM_GROUP_ID)
                || this.groupId.equals("")) {
            this.shareScope = "owner_only";
        }

        // upload img
        if (fileContent != null && !fileContent.isEmpty()) {
            pendingFiles.addAll(fileContent);
        }
    }

    private void reset() {
    }

    /**
     * Passes a failure to the listener at once, on the current thread. MSG_ALL_FAILED hands over
     * pendingFiles, whose URLs may already hold server values from uploads that succeeded.
     */
    private void dispatchMessage(Message msg) {
        if (msg.what == MSG_FILE_FAILED) {
            FileContent item = (FileContent) msg.obj;
            if (listener != null) {
                listener.onFileUploadFailed(item);
            }
        } else if (msg.what == MSG_JOB_ITEM_FAILED) {
            JobListContent.JobItemContent item = (JobListContent.JobItemContent) msg.obj;
            if (listener != null) {
                listener.onJobResult(item);
            }
        } else if (msg.what == MSG_ALL_FAILED) {
            if (listener != null) {
                listener.onSubmitFailed(pendingFiles);
            }
        }
    }

    /**
     * For each job, turns resource URLs into FileContent paired by index with getResource_length,
     * so that list must be at least as long as getResource. Group files get an empty length plus
     * their own title and type.
     */
    private void collectJobFiles() {
        if (jobDetails == null) {
            return;
        }
        for (JobDetailResultContent.JobDetailContent job : jobDetails) {
            ArrayList<FileContent> results = new ArrayList();

            if(job.getResource() != null) {
                for (int i = 0; i < job.getResource().size(); i ++) {
                    results.add(new FileContent(job.getResource().get(i), job.getResource_length().get(i)));
                }
            }
            if(job.getFiles() != null) {
                for (GroupFileListContent.GroupFileContent file: job.getFiles()) {
                    FileContent fileContent = new FileContent(file.getFile_url(), "");
                    fileContent.setTitle(file.getTitle());
                    fileContent.setType(file.getType());
                    results.add(fileContent);
                }
            }
            pendingFiles.addAll(results);
        }
    }

    /**
     * Joins URLs with '|': URLs a and b give 'a|b', and an empty list gives ''. Whenever prefix is
     * set it returns '', so uploadedFiles URLs are then not sent.
     */
    private String joinFileUrls(ArrayList<FileContent> files) {
        if (prefix != null && !prefix.equals("")) {
            return "";
        }

        if (files.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (FileContent file : files) {
            builder.append(file.getUrl2());
            // indexOf finds the first equal entry, so for a list holding the same object as a, b,
            // a the result is 'a|b|a|'.
            if (files.indexOf(file) < files.size() - 1) {
                builder.append("|");
            }
        }
        return builder.toString();
    }

    /**
     * Puts prefix first, then the attachment ids: prefix 'p' with ids x and y gives 'p|x|y',
     * prefix 'p' alone gives 'p', and an empty prefix with x gives 'x'.
     */
    private String joinFileUrlsWithPrefix(ArrayList<FileContent> files) {
        StringBuilder builder = new StringBuilder("");
        if (prefix != null && !prefix.equals("")) {
            builder.append(prefix);
            if (!files.isEmpty()) {
                builder.append("|");
            }
        }
        if (!files.isEmpty()) {
            for (FileContent file : files) {
                builder.append(file.getUrl2());
                if (files.indexOf(file) < files.size() - 1) {
                    builder.append("|");
                }
            }
        }
        return builder.toString();
    }

    /**
     * Same shape as joinFileUrls over getLength, so position i lines up with URL i. Empty lengths
     * from group files leave gaps: lengths 12, empty and 5 give '12||5'.
     */
    private String joinFileLengths(ArrayList<FileContent> files) {
        if (prefix != null && !prefix.equals("")) {
            return "";
        }

        if (files.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (FileContent file : files) {
            sb.append(file.getLength());
            if (files.indexOf(file) < files.size() - 1) {
                sb.append("|");
            }
        }
        return sb.toString();
    }

    /**
     * '|'-joined receiverIds, or '' for null or empty. The indexOf rule from joinFileUrls also
     * applies to repeated ids.
     */
    private String joinReceiverIds() {
        String str = "";
        if (receiverIds == null || receiverIds.isEmpty())
            return str;

        StringBuilder sb = new StringBuilder();
        for (String receiverId : receiverIds) {
            sb.append(receiverId);
            if (receiverIds.indexOf(receiverId) < receiverIds.size() - 1)
                sb.append("|");
        }
        str = sb.toString();

        return str;
    }

    /**
     * Same joining and edge cases as joinReceiverIds, over memberIds.
     */
    private String joinMemberIds() {
        String str = "";
        if (memberIds == null || memberIds.isEmpty())
            return str;

        StringBuilder sb = new StringBuilder();
        for (String memberId : memberIds) {
            sb.append(memberId);
            if (memberIds.indexOf(memberId) < memberIds.size() - 1)
                sb.append("|");
        }
        str = sb.toString();

        return str;
    }

    /**
     * JSON of jobDetails filtered through CommonUtils.NonEmptyValueFilter, or '' when there are no
     * job details.
     */
    private String jobDetailsJson() {
        return jobDetails == null ? "" : JSON.toJSONString(jobDetails,
                new CommonUtils.NonEmptyValueFilter(), new SerializerFeature[0]);
    }

    /**
     * Keeps the local copy reachable under the server URL. Pictures and voice are renamed to paths
     * built from remoteUrl, files are copied to a fallback cache path, and other types are left as
     * they are.
     */
    private void saveMedia(String localType, String localPath,
                           String remoteUrl) {
        if (localType.equals("pic")) {
            CommonUtils.renameFile(localPath,
                    CommonUtils.toRelativeLinkPath(remoteUrl));
        } else if (localType.equals("voice")) {
            CommonUtils.renameFile(localPath,
                    CommonUtils.buildDownloadPath(remoteUrl));
        } else if (localType.equals("files")) {
            CommonUtils.copyFile(localPath,
                    CommonUtils.buildFallbackCachePath(remoteUrl));
        }

    }

    /**
     * Rewrites every pending entry with this local URL, so repeated entries for one path all get
     * the server URL. The entry being uploaded is one of them, so uploadAndSubmit reads
     * uploadResult's URL rather than the file's old path afterwards.
     */
    private void updateFileUrl(String localUrl, String remoteUrl) {
        for (FileContent file : pendingFiles) {
            if (file.getUrl2().equals(localUrl)) {
                file.setUrl(remoteUrl);
            }
        }
    }

    /**
     * Holds the last upload response and the submit response. createResult stays null when no
     * submit call is made, and finishSubmit treats that as failure.
     */
    public class SubmitTask extends
            AsyncTask<Void, Void, Void> {
        private UploadFileResultContent uploadResult = null;
        private CreateTaskResult createResult = null;

        @Override
        protected Void doInBackground(Void... arg0) {
            return uploadAndSubmit(arg0);
        }

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.start();
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            finishSubmit(result);
        }

        protected Void uploadAndSubmit(Void... arg0) {
            if (userProfile == null) return null;

            for (FileContent file : pendingFiles) {
                // HTTP URLs are already on the server: they are not uploaded and get no file
                // record, and they join uploadedFiles whatever their type.
                if (CommonUtils.isHttpUrl(file.getUrl2())) {
                    uploadedFiles.add(file);
                    continue;
                }
                uploadResult = ServerApi
                        .uploadFile(file.getType(), file.getUrl2(), (Handler) null);
                if (uploadResult != null
                        && uploadResult.getResult().equals("TRUE")
                        && uploadResult.getData() != null) {
                    saveMedia(file.getType(), file.getUrl2(), uploadResult
                            .getData().getUrl());
                    if (listener != null) {
                        listener.onFileUploaded(file.getUrl2(), uploadResult.getData().getUrl());
                    }
                    updateFileUrl(file.getUrl2(), uploadResult.getData().getUrl());

                    UploadFileContent uploadFileContent = null;
                    // Only pictures and files get a file record; voice is uploaded but not
                    // recorded. For a group origin the record gets an empty group argument,
                    // otherwise groupId.
                    if (file.getType().equals("pic") || file.getType().equals("files")) {
                        if (fromType.equals(EXTRA_FROM_GROUP_ID)) {
                            uploadFileContent = ServerApi.addFileRecord(userProfile.getId(), userProfile.getToken(),
                                    uploadResult.getData().getUrl(), uploadResult.getData().getWidth(),
                                    uploadResult.getData().getHeight(), uploadResult.getData().getSize(), false, "",
                                    true, file.getType(), file.getTitle());
                        } else {
                            uploadFileContent = ServerApi.addFileRecord(userProfile.getId(), userProfile.getToken(),
                                    uploadResult.getData().getUrl(), uploadResult.getData().getWidth(),
                                    uploadResult.getData().getHeight(), uploadResult.getData().getSize(), false, groupId,
                                    true, file.getType(), file.getTitle());
                        }
                    }
                    // A files entry counts only if its record succeeded; its url then becomes the
                    // record id. Otherwise it is left out of both lists.
                    if(file.getType().equals("files")) {
                        if(CommonUtils.checkResponseSuccess(uploadFileContent, null, false)) {
                            file.url = uploadFileContent.getData().getId();
                            uploadedAttachments.add(file);
                        }
                    } else {
                        uploadedFiles.add(file);
                    }

                } else {
                    // A failed upload is reported on its own, and the loop goes on with the next
                    // file.
                    Message msg = new Message();
                    msg.what = MSG_FILE_FAILED;
                    msg.obj = file;
                    dispatchMessage(msg);
                }
            }

            // Submits when there were no files at all or at least one file made it into a list. If
            // every file failed, nothing is sent and finishSubmit reports MSG_ALL_FAILED; with two
            // files and one upload, it still submits that one.
            if (pendingFiles.isEmpty() || !uploadedFiles.isEmpty() || !uploadedAttachments.isEmpty()) {
                if (isNewTask) {
                    createResult = ServerApi.createTaskRecord(userProfile.getId(),
                            userProfile.getToken(), taskId, name, description,
                            joinFileUrls(uploadedFiles), joinFileLengths(uploadedFiles), joinFileUrlsWithPrefix(uploadedAttachments), fromType, groupId, sourceId, joinReceiverIds(), joinMemberIds(),
                            channelId, deviceId, null, taskTitle, remark, shareScope, userIds, startTime, endTime, jobDetailsJson(), "");
                } else {
                    // Update path. The rich description is written only after setTaskContent
                    // succeeds, and only setTaskContent's result decides success.
                    createResult = ServerApi.setTaskContent(userProfile.getId(),
                            userProfile.getToken(), taskId, name,
                            status, joinFileUrls(uploadedFiles),
                            joinFileLengths(uploadedFiles));
                    if(CommonUtils.checkResponseSuccess(createResult, null, false)) {
                        ServerApi.setTaskContentRich(userProfile.getId(),
                                userProfile.getToken(), taskId, description, status);
                    }

                }
            }

            return null;
        }

        /**
         * onFinish fires first, then exactly one of onJobResult or onSubmitFailed. On success the
         * job is cached through ChatDataManager and AppConstants.jobsNeedReload is set.
         */
        protected void finishSubmit(Void result) {
            if(listener != null) {
                listener.onFinish();
            }
            if (CommonUtils.checkResponseSuccess(createResult, null, false)) {
                if(listener != null) {
                    listener.onJobResult(createResult.getData());
                }
                ChatDataManager.getInstance().addOrUpdateJob(createResult.getData());
                AppConstants.jobsNeedReload = true;
            } else {
                Message msg = new Message();
                msg.what = MSG_ALL_FAILED;
                dispatchMessage(msg);
            }
            super.onPostExecute(result);
        }

    }

}
