/*
 * Loads the finder row for the address passed in the arguments, fills the name field and picture,
 * and writes changes back through that one row object. An icon tap writes the grid position at
 * once, a camera result writes the photo file's path, and the name is written only when the screen
 * pauses. After each image write, showImage redraws from the row's IMAGE value. FinderImageTool is
 * asked for the photo file twice, before the camera starts and after it returns, so the stored
 * path names the file the camera app was told to fill.
 */
package com.prirator.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirator.data.FinderDBTool;
import com.prirator.data.FinderImageTool;
import com.prirator.data.PriraTor;
import com.prirator.tools.Icon;

/**
 * Edits one finder's name and picture: one of Icon.DefaultResIds, stored as its index, or a photo
 * from the camera app, stored as the path of FinderImageTool's file for the address.
 */
public class EditFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Request code checked in onActivityResult to pick out the camera's reply.
	 */
	private static final int REQUEST_PHOTO = 1;

	private PriraTor mPriraTor;
	private ImageView photoImage;
	private EditText nameText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_edit, container, false);
		// The row looked up from this address feeds every later read and write on this screen.
		String address = getArguments().getString(EXTRAS_ADDRESS);
		mPriraTor = FinderDBTool.getInstance(getActivity()).getRowFromAddress(address);

		// The action bar views belong to the activity and are shared between screens, so they are
		// set up again each time this screen is created.
		initActionBar();
		photoImage = (ImageView) view.findViewById(R.id.photo_image);
		nameText = (EditText) view.findViewById(R.id.edit_1);
		nameText.setText(mPriraTor.getNAME());
		showImage();

		view.findViewById(R.id.button_photo).setOnClickListener(this);
		GridView gridView = (GridView) view.findViewById(R.id.gridView);
		gridView.setAdapter(new IconAdapter());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The position is stored as text: tapping the eighth icon writes "7", its index
				// into Icon.DefaultResIds.
				mPriraTor.writeImage(getActivity(), "" + position);
				showImage();
			}
		});
		return view;
	}

	/**
	 * Sets the title and a visible back button handled by this fragment's onClick, and hides the
	 * right button because this screen has no menu.
	 */
	private void initActionBar() {
		((TextView) getActivity().findViewById(R.id.text_title)).setText(R.string.edit);
		getActivity().findViewById(R.id.button_left).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.button_left).setBackgroundResource(R.drawable.selector_back);
		getActivity().findViewById(R.id.button_left).setOnClickListener(this);
		getActivity().findViewById(R.id.button_right).setVisibility(View.INVISIBLE);
	}

	/**
	 * Reads IMAGE from the row each time, so it must run after every write to show the new value.
	 */
	private void showImage() {
		photoImage.setImageBitmap(Icon.getPriraTorBitmap(getResources(), mPriraTor.getIMAGE()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_left:
				onBackPress();
				break;
			case R.id.button_photo:
				// The camera app is told to write straight into this file, so the result intent
				// does not need to carry the image.
				Uri uri = FinderImageTool.getInstance(getActivity()).getImageFileUri(mPriraTor.getADDRESS());
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				startActivityForResult(intent, REQUEST_PHOTO);
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PHOTO && resultCode == Activity.RESULT_OK) {
			// The path is worked out again from the address, giving the same file that was named
			// before the capture; any other result code leaves the picture unchanged.
			String path = FinderImageTool.getInstance(getActivity()).getImageFileUri(mPriraTor.getADDRESS()).getPath();
			mPriraTor.writeImage(getActivity(), path);
			showImage();
		}
	}

	/**
	 * The name is saved when the screen is left, whichever back is used.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Comparing first skips the write when the name was not changed.
		String name = nameText.getText().toString();
		if (!name.equals(mPriraTor.getNAME())) {
			mPriraTor.writeName(getActivity(), name);
		}
	}

	/**
	 * One cell per default icon, and a cell's position is the value stored when it is tapped.
	 */
	private class IconAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return Icon.DefaultResIds.length;
		}

		@Override
		public Object getItem(int position) {
			return Icon.DefaultResIds[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell still shows another position's icon, so size, scaling and image are
			// set again every time.
			ImageView imageView = convertView == null ? new ImageView(getActivity()) : (ImageView) convertView;
			// Each cell fills its column's width at a fixed height of 56 pixels.
			imageView.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 56));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setImageResource(Icon.DefaultResIds[position]);
			return imageView;
		}
	}
}
