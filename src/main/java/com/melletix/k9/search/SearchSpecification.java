package com.melletix.k9.search;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The parts a mail search is built from: which field, how it is compared, and with what.
 */
public class SearchSpecification {

    public enum Attribute {
        CONTAINS,
        EQUALS
    }

    public enum SearchField {
        SUBJECT,
        PREVIEW,
        CC,
        SENDER,
        TO,
        FOLDER
    }

    public static class SearchCondition implements Parcelable {
        public final SearchField field;
        public final Attribute attribute;
        public final String value;

        public SearchCondition(SearchField field, Attribute attribute, String value) {
            this.field = field;
            this.attribute = attribute;
            this.value = value;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(field.name());
            dest.writeString(attribute.name());
            dest.writeString(value);
        }

        public static final Creator<SearchCondition> CREATOR = new Creator<SearchCondition>() {
            @Override
            public SearchCondition createFromParcel(Parcel source) {
                return new SearchCondition(SearchField.valueOf(source.readString()),
                        Attribute.valueOf(source.readString()), source.readString());
            }

            @Override
            public SearchCondition[] newArray(int size) {
                return new SearchCondition[size];
            }
        };
    }
}
