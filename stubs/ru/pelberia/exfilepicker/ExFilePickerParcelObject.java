// Stand-in for the ExFilePicker library's ru.pelberia.exfilepicker.ExFilePickerParcelObject: the result of
// ExFilePickerActivity, put in its result intent under this class's canonical name.
package ru.pelberia.exfilepicker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The picked items: the folder they are in (ending with a separator), their names in that folder and
 * how many there are.
 */
public class ExFilePickerParcelObject implements Parcelable {

	public String path;
	public ArrayList<String> names;
	public int count;

	public ExFilePickerParcelObject(String path, ArrayList<String> names, int count) {
		this.path = path;
		this.names = names;
		this.count = count;
	}

	private ExFilePickerParcelObject(Parcel in) {
		path = in.readString();
		names = in.createStringArrayList();
		count = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(path);
		dest.writeStringList(names);
		dest.writeInt(count);
	}

	public static final Creator<ExFilePickerParcelObject> CREATOR = new Creator<ExFilePickerParcelObject>() {

		@Override
		public ExFilePickerParcelObject createFromParcel(Parcel in) {
			return new ExFilePickerParcelObject(in);
		}

		@Override
		public ExFilePickerParcelObject[] newArray(int size) {
			return new ExFilePickerParcelObject[size];
		}
	};
}
