/*
 * Shows a mixed list of attachments in two places: image and voice items as fixed-size tiles
 * inside a horizontal scroller, and file items as rows in a separate layout. Every change to the
 * backing list (set, add, remove, clear) rebuilds both containers through refresh, which sorts
 * each item by its runtime type and show type. Voice tiles carry a ViewHolder as their view tag. A
 * tap passes that holder to the voice helper, whose playback callbacks come back here and switch
 * the tile between its normal, loading and playing states. Deleting only asks for confirmation and
 * reports the item to the ActionListener. The list itself changes only when something calls
 * remove.
 */
package com.smart.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.content.FileItemContent;
import com.smart.content.GroupFileListContent;
import com.smart.content.UploadFileResultContent;
import com.smart.custom.ImagePreviewDialog;

import java.util.ArrayList;

/**
 * Registers itself as the voice helper's listener so that playback events restyle the tiles. Most
 * recording and upload callbacks are left empty.
 */
public class AttachmentListController implements VoiceRecordListener {
    /**
     * Callbacks to the owner. Upload results are forwarded unchanged from the voice helper.
     * onDelete receives the same item object that sits in the list, once the user confirms.
     */
    public interface ActionListener {
        void onUploadResult(Object tag, UploadFileResultContent data, String path);
        
        void onDelete(Object tag);
    }
    
    /**
     * Per-tile state for one voice clip. The same instance is both the view's tag and the tag
     * given to the voice helper, so playback callbacks can cast it back and restyle the right
     * tile.
     */
    public static class ViewHolder {
        // attachment_create_job_voice_item root
        public View view;
        
        // voice icon
        public ImageView icon;
        
        // animation voice
        public ImageView playingIcon;
        
        public ProgressBar loadingIcon;
        
        /**
         * Location passed to downloadAndPlay when the tile is tapped.
         */
        public String path;
        
        // 0 normal, 1 loading, 2 playing
        public int state;
    }
    
    private GroupsBaseActivity activity;
    
    /**
     * Holds FileItemContent, CreateAndModifyTask.FileContent,
     * GroupFileListContent.GroupFileContent or String entries. Objects of any other type are kept
     * in the list but never drawn.
     */
    private ArrayList<Object> items = new ArrayList<Object>();
    
    /**
     * May be null, in which case no listener is registered on it.
     */
    private VoiceRecordHelper voiceRecorder = null;
    
    private boolean deletable = false;
    
    private HorizontalScrollView scrollView;
    
    private LinearLayout imageContainer;
    
    private LinearLayout fileContainer;
    
    private ActionListener listener;
    
    /**
     * deletable is a boxed Boolean that is unboxed on assignment, so passing null throws. The
     * scroller starts hidden until a refresh finds an image or voice item. The file container's
     * visibility is not set until then.
     */
    public AttachmentListController(GroupsBaseActivity activity, Boolean deletable, HorizontalScrollView scrollView,
                                    LinearLayout imageContainer, LinearLayout fileContainer,
                                    VoiceRecordHelper voiceRecorder, ActionListener listener) {
        
        this.activity = activity;
        this.deletable = deletable;
        
        this.scrollView = scrollView;
        this.imageContainer = imageContainer;
        this.fileContainer = fileContainer;
        
        this.voiceRecorder = voiceRecorder;
        if (this.voiceRecorder != null) {
            this.voiceRecorder.setListener(this);
        }
        
        this.listener = listener;
        
        this.scrollView.setVisibility(View.GONE);
    }

    @Override
    public void onRecordStart(Object tag) {
    }
    
    @Override
    public void onRecordEnd(Object tag) {
    }

    @Override
    public Object createRecordTag(String tag, int recorderSeconds, int seconds) {
        return null;
    }

    @Override
    public void onUploadStart(Object tag) {
    }
    
    /**
     * The only upload event passed on to the owner; onUploadStart and onUploadFailed do nothing.
     */
    @Override
    public void onUploadResult(Object tag, UploadFileResultContent data, String path) {
        if (listener != null) {
            listener.onUploadResult(tag, data, path);
        }
    }
    
    @Override
    public void onUploadFailed(Object tag) {
    }
    
    @Override
    public void onDownloadRequired(Object tag) {
        // The tag must be the ViewHolder built by createVoiceView, or the cast fails. State 1
        // shows the spinner and turns off taps while the clip downloads.
        ViewHolder item = (ViewHolder)tag;
        
        item.state = 1;
        bindState(item);
    }
    
    @Override
    public void onPlayError(Object tag) {
        ViewHolder item = (ViewHolder)tag;
        item.state = 0;
        bindState(item);
    }
    
    @Override
    public void onPlayStart(Object tag) {
        ViewHolder item = (ViewHolder)tag;
        
        item.state = 2;
        bindState(item);
    }
    
    @Override
    public void onPlayProgress(Object tag, int progress) {
    }
    
    @Override
    public void onPlayStop(Object tag) {
        // Stop and error both return the tile to state 0, which restores the tap handler and halts
        // the animation.
        ViewHolder item = (ViewHolder)tag;
        item.state = 0;
        bindState(item);
    }

    /**
     * Keeps only FileItemContent entries, in list order. Strings and the other two file classes
     * are dropped, so an empty result does not mean the list is empty.
     */
    public ArrayList<FileItemContent> getFileItems() {
        ArrayList<FileItemContent> finalFileItems = new ArrayList<FileItemContent>();

        for (Object item : items) {
            if (item instanceof FileItemContent) {
                finalFileItems.add((FileItemContent) item);
            }
        }

        return finalFileItems;
    }
    
    public void setListener(ActionListener listener) {
        this.listener = listener;
    }
    
    /**
     * Copies the given entries into the existing list instead of keeping the caller's list. A null
     * argument just empties it. Both setters rebuild the views.
     */
    public void setFileItems(ArrayList<FileItemContent> items) {
        this.items.clear();
        
        if (items != null) {
            this.items.addAll(items);
        }
        
        refresh();
    }
    
    public void setItems(ArrayList<Object> items) {
        this.items.clear();
        
        if (items != null) {
            this.items.addAll(items);
        }
        
        refresh();
    }
    
    /**
     * Takes effect only at the next refresh; tiles already drawn keep their delete buttons as they
     * are.
     */
    public void setDeletable(boolean flag) {
        this.deletable = flag;
    }
    
    public void clear() {
        items.clear();
        refresh();
    }
    
    /**
     * ArrayList.remove drops only the first element equal to tag. If two equal strings are
     * present, only one of them goes.
     */
    public void remove(Object tag) {
        items.remove(tag);
        refresh();
    }
    
    public void add(Object tag) {
        items.add(tag);
        refresh();
    }
    
    /**
     * Shared tap handler for voice tiles in state 0. It reads the holder from the tapped view's
     * tag and asks the helper to fetch and play that clip.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder)v.getTag();
            voiceRecorder.downloadAndPlay(holder.path, holder);
        }
    };

    /**
     * Builds a voice tile that starts in state 0. bindState runs before setTag, which works
     * because the click listener reads the tag only when the tile is tapped.
     */
    private View createVoiceView(String path) {
        ViewHolder holder = new ViewHolder();
        
        View convertView = activity.getLayoutInflater().inflate(R.layout.attachment_create_job_voice_item, null);
        
        holder.view = convertView;
        holder.icon = (ImageView) convertView.findViewById(R.id.attachment_voice_icon);
        holder.playingIcon = (ImageView) convertView
                .findViewById(R.id.attachment_voice_playing_icon);
        holder.loadingIcon = (ProgressBar) convertView.findViewById(R.id.attachment_voice_loading);
        holder.path = path;
        holder.state = 0;
        
        bindState(holder);
        
        convertView.setTag(holder);
        
        return convertView;
    }
    
    /**
     * imagePathUrls and dialog are shared by all images in one refresh. Each tile appends its url,
     * and the preview opens on the whole set at the tapped image's index. For example, with images
     * a, b and c, tapping b calls showUrls([a,b,c], 1). A duplicate url opens at its first match,
     * because indexOf is used.
     */
    private View createImageView(final ArrayList<String> imagePathUrls, final String url, final ImagePreviewDialog dialog) {
        View convertView = activity.getLayoutInflater().inflate(R.layout.attachment_create_job_img_item, null);
        final ImageView imageView = (ImageView) convertView.findViewById(R.id.attachment_image);
        
        // show thumbnail image
        if (CommonUtils.isHttpUrl(url)) {
            // HTTP urls load a thumbnail url. Any other url goes to displayImageNetwork unchanged.
            ImageLoader.getInstance().displayImage(CommonUtils.getThumbnailUrl(url),
                                                   imageView, null, activity.resourceHolder);
            
            imagePathUrls.add(url);
        } else {
            ImageLoader.getInstance().displayImageNetwork(url, imageView,
                                                          null, activity.resourceHolder);
            
            imagePathUrls.add(url);
        }
        
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps are ignored until the image view holds a drawable.
                if (imageView.getDrawable() != null) {
                    // display original image, not thumbnail image
                    if (CommonUtils.isHttpUrl(url)) {
                        dialog.showUrls(imagePathUrls, imagePathUrls.indexOf(url));
                    } else {
                        dialog.showUrls(imagePathUrls, imagePathUrls.indexOf(url));
                    }
                }
            }
        });
        
        return convertView;
    }
    
    /**
     * item is the raw list entry. It is handed to the delete confirmation so the listener gets
     * back the same object.
     */
    private View createFileView(final String url, final String name, final String id,
                                final Object item) {
        View convertView = activity.getLayoutInflater().inflate(R.layout.attachment_create_job_file_item, null);
        
        ImageView iconView = (ImageView) convertView.findViewById(R.id.file_type_icon);
        View deleteBtn = convertView.findViewById(R.id.file_delete_btn);
        
        if (deletable) {
            deleteBtn.setVisibility(View.VISIBLE);
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    confirmDelete(item);
                }
            });
        } else {
            deleteBtn.setVisibility(View.GONE);
        }
        
        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // HTTP urls open the activity's file menu with the name and id. Other urls are
                // turned into an open intent, and nothing happens if no intent can be built.
                if (CommonUtils.isHttpUrl(url)) {
                    activity.showFileMenu(url, name, id);
                } else {
                    Intent intent = FileIntentHelper.createOpenIntent(url);
                    if (intent != null) {
                        activity.startActivity(intent);
                    }
                }
            }
        });

        TextView nameView = (TextView)convertView.findViewById(R.id.file_title);
        nameView.setText(name);

        // The icon is chosen from the url alone, not from the display name.
        iconView.setImageResource(AppConstants.getFileIcon(url));

        return convertView;
    }
    
    /**
     * Visibility is decided first: the scroller follows hasImageOrVoice and the file container
     * follows hasFiles. The image container's own visibility is never changed; it shows or hides
     * only through its scroller. When the list is empty, both containers are hidden but keep their
     * old child views.
     */
    private void refresh() {
        if (items.isEmpty()) {
            this.scrollView.setVisibility(View.GONE);
            this.fileContainer.setVisibility(View.GONE);
        } else {
            // check if items has img or voice
            if (hasImageOrVoice()) {
                this.scrollView.setVisibility(View.VISIBLE);
            } else {
                this.scrollView.setVisibility(View.GONE);
            }
            
            if (hasFiles()) {
                this.fileContainer.setVisibility(View.VISIBLE);
            } else {
                this.fileContainer.setVisibility(View.GONE);
            }
            
            this.imageContainer.removeAllViews();
            this.fileContainer.removeAllViews();
            
            // only used for images
            final ArrayList<String> imagePathUrls = new ArrayList<String>();
            final ImagePreviewDialog dialog = new ImagePreviewDialog(activity);
            
            for (final Object item : items) {
                String showType = "";
                String url = "";
                String name = "";
                String id = "";
                
                if (item instanceof FileItemContent) {
                    FileItemContent fileItemContent = (FileItemContent) item;

                    showType = fileItemContent.getShowType();
                    // Prefers the remote url and falls back to the local path. If both are empty,
                    // url stays empty.
                    if (fileItemContent.getFile_url().equals("") == false) {
                        url = fileItemContent.getFile_url();
                    } else if (fileItemContent.getFile_path().equals("") == false) {
                        url = fileItemContent.getFile_path();
                    }
                    
                    id = fileItemContent.getFile_id();
                    name = fileItemContent.getFile_name();
                } else if (item instanceof CreateAndModifyTask.FileContent) {
                    CreateAndModifyTask.FileContent fileItemContent = (CreateAndModifyTask.FileContent) item;
                    
                    showType = "files";
                    name = fileItemContent.getTitle();
                    url = fileItemContent.getUrl2();
                    
                    id = fileItemContent.getFileId();
                } else if(item instanceof GroupFileListContent.GroupFileContent) {
                    GroupFileListContent.GroupFileContent fileItemContent
                        = (GroupFileListContent.GroupFileContent)item;
                    
                    showType = "files";
                    name = fileItemContent.getTitle();
                    url = fileItemContent.getFile_url();
                    
                    id = fileItemContent.getId();
                } else if (item instanceof String) {
                    // Bare strings are sorted by suffix: "x/clip.amr" becomes voice, and anything
                    // else, such as "x/photo.jpg", becomes pic.
                    url = (String)item;
                    
                    if (url.endsWith("amr")) {
                        showType = "voice";
                    } else {
                        showType = "pic";
                    }
                }
                
                // Any other show type, including the empty default for objects of an unlisted
                // type, produces no view.
                if (showType.equals("voice") || showType.equals("pic")) {
                    View itemView = null;
                    
                    // create item
                    if (showType.equals("voice")) {
                        itemView = createVoiceView(url);
                    } else if (showType.equals("pic")) {
                        itemView = createImageView(imagePathUrls, url, dialog);
                    }
                    
                    // bind item
                    ImageView deleteBtn = (ImageView) itemView.findViewById(R.id.attachment_delete_btn);
                    if (deletable) {
                        deleteBtn.setVisibility(View.VISIBLE);
                        deleteBtn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                confirmDelete(item);
                            }
                        });
                    } else {
                        deleteBtn.setVisibility(View.GONE);
                    }
                    
                    // add item to container
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            CommonUtils.dpToPx(82.0F), CommonUtils.dpToPx(82.0F));
                    params.rightMargin = CommonUtils.dpToPx(5.0F);
                    imageContainer.addView(itemView, params);
                } else if( showType.equals("files")){
                    View itemView = createFileView(url, name, id,item);
                    // File rows wrap their width and are 47dp tall, with 5dp top and right
                    // margins.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, CommonUtils.dpToPx(47.0F));
                    params.topMargin = CommonUtils.dpToPx(5.0F);
                    params.rightMargin = CommonUtils.dpToPx(5.0F);
                    fileContainer.addView(itemView, params);
                }
            }
        }
    }
    
    /**
     * Any String counts, which matches refresh turning every string into a voice or pic tile. The
     * two other file classes never count here.
     */
    private boolean hasImageOrVoice() {
        for (Object item : items) {
            if (item instanceof FileItemContent) {
                FileItemContent fileItemContent = (FileItemContent)item;
                if (fileItemContent.getShowType().equals("pic") ||
                        fileItemContent.getShowType().equals("voice")) {
                    return true;
                }
            } else if (item instanceof String) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Mirrors the routing in refresh: both extra file classes always go to the file container,
     * while FileItemContent goes there only when its show type is files.
     */
    private boolean hasFiles() {
        for (Object item : items) {
            if (item instanceof FileItemContent) {
                FileItemContent fileItemContent = (FileItemContent)item;
                if (fileItemContent.getShowType().equals("files") ) {
                    return true;
                }
            }else if(item instanceof GroupFileListContent.GroupFileContent){
                return true;
            }else if(item instanceof CreateAndModifyTask.FileContent){
                return true;
            }
        }
        
        return false;
    }

    /**
     * Applies holder.state to the three icons, and any value other than 1 or 2 is treated as 0.
     * States 1 and 2 clear the click listener, so repeated taps do not start download or playback
     * again. The playing icon's drawable must be an AnimationDrawable, or the casts fail.
     */
    private void bindState(ViewHolder holder) {
        if (holder.state == 1) {
            holder.icon.setVisibility(View.INVISIBLE);
            holder.playingIcon.setVisibility(View.INVISIBLE);
            holder.loadingIcon.setVisibility(View.VISIBLE);
            holder.view.setOnClickListener(null);
        } else if (holder.state == 2) {
            holder.icon.setVisibility(View.INVISIBLE);
            holder.playingIcon.setVisibility(View.VISIBLE);
            holder.loadingIcon.setVisibility(View.INVISIBLE);
            holder.view.setOnClickListener(null);
            
            AnimationDrawable drawable = (AnimationDrawable)holder.playingIcon.getDrawable();
            if (!drawable.isRunning()) {
                drawable.start();
            }
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.playingIcon.setVisibility(View.INVISIBLE);
            holder.loadingIcon.setVisibility(View.INVISIBLE);
            holder.view.setOnClickListener(clickListener);
            
            AnimationDrawable drawable = (AnimationDrawable)holder.playingIcon.getDrawable();
            if (drawable.isRunning()) {
                drawable.stop();
            }
        }
    }

    /**
     * Shows a titled confirmation dialog. Only the positive button reports tag through onDelete;
     * the negative button just closes the dialog.
     */
    private void confirmDelete(final Object tag) {
        DialogUtils2.createTitledDialog(activity, "确认移除文件?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDelete(tag);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
    }
}
