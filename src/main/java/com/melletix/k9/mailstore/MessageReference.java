package com.melletix.k9.mailstore;

import android.os.Parcel;
import android.os.Parcelable;

import com.melletix.k9.mail.Flag;

/**
 * Names one stored message by account, folder and uid, so it can travel in an intent.
 */
public class MessageReference implements Parcelable {

    private final String accountUuid;
    private final String folderName;
    private final String uid;
    private final Flag flag;

    public MessageReference(String accountUuid, String folderName, String uid, Flag flag) {
        this.accountUuid = accountUuid;
        this.folderName = folderName;
        this.uid = uid;
        this.flag = flag;
    }

    public String getAccountUuid() {
        return accountUuid;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MessageReference)) {
            return false;
        }
        MessageReference other = (MessageReference) o;
        return accountUuid.equals(other.accountUuid) && folderName.equals(other.folderName) && uid.equals(other.uid);
    }

    @Override
    public int hashCode() {
        return (accountUuid + "/" + folderName + "/" + uid).hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accountUuid);
        dest.writeString(folderName);
        dest.writeString(uid);
        dest.writeString(flag == null ? null : flag.name());
    }

    public static final Creator<MessageReference> CREATOR = new Creator<MessageReference>() {
        @Override
        public MessageReference createFromParcel(Parcel source) {
            String account = source.readString();
            String folder = source.readString();
            String uid = source.readString();
            String flag = source.readString();
            return new MessageReference(account, folder, uid, flag == null ? null : Flag.valueOf(flag));
        }

        @Override
        public MessageReference[] newArray(int size) {
            return new MessageReference[size];
        }
    };
}
