/*
 * Builds a chat screen in code: a black header bar with a centered title, a message list, a
 * one-pixel divider, and a footer row holding record, photo, text-input and send controls. Only
 * the two-argument constructor, which XML inflation uses, creates these children and assigns the
 * fields that every public method reaches through. The public methods then either forward a
 * listener, adapter or text to one child or read the trimmed input back.
 */
package com.example.chattest.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.chattest.AppResources;
import com.example.chattest.util.DensityUtil;
import com.example.chattest.recorder.AudioRecorderButton;

public class ChatLayout extends RelativeLayout{
	
	/**
	 * Color resource for the whole layout's background, resolved in the two-argument constructor.
	 */
	private static final int TRANSLUCENT_COLOR = AppResources.ColorRes.translucence;
	
	/**
	 * Ids that the RelativeLayout rules below use to place siblings against each other, so ids
	 * within one parent must stay distinct.
	 */
	private static final int HEADER_LAYOUT_ID = AppResources.IdRes.layout_header,
							 FOOTER_LAYOUT_ID = AppResources.IdRes.layout_footer,
							 DIVIDER_ID = AppResources.IdRes.layout_divider,
							 RECORD_BUTTON_BACKGROUND = AppResources.DrawableRes.huatong,
							 AUDIO_BUTTON_ID = AppResources.IdRes.group_chat_audio,
							 PHOTO_BUTTON_BACKGROUND = AppResources.DrawableRes.tupian,
							 PHOTO_BUTTON_ID = AppResources.IdRes.group_chat_photo,
							 EDIT_BACKGROUND = AppResources.DrawableRes.edittext_background,
							 EDIT_HINT = AppResources.StringRes.chat_hint,
							 EDIT_ID = AppResources.IdRes.group_chat_edit,
							 SEND_BUTTON_BACKGROUND = AppResources.DrawableRes.send_btn,
							 SEND_BUTTON_TEXT = AppResources.StringRes.send,
							 TEXT_BUTTON_ID = AppResources.IdRes.group_chat_text;
	private TextView titleView;
	private ListView messageList;
	private AudioRecorderButton audioButton;
	private Button photoButton, sendButton;
	private EditText inputEdit;
	/**
	 * Pixel sizes computed once from dp values in initSizes; they stay zero until it runs.
	 */
	private int smallSpacing, iconSize, headerHeight, buttonSize,  footerHeight;
	
	public ChatLayout(Context context){
		super(context);
	}
	
	public ChatLayout(Context context, AttributeSet attrs){
		super(context, attrs);
		setBackgroundColor(getResources().getColor(TRANSLUCENT_COLOR));
		// Sizes must be computed before the add methods run, because they read these fields for
		// margins and dimensions; called later, every margin and button size would be zero.
		initSizes(context);
		addHeader(context);
		addFooter(context);
		addListView(context);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ChatLayout(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ChatLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	private void initSizes(Context context){
		smallSpacing = DensityUtil.dpToPx(context, 10);
		iconSize = DensityUtil.dpToPx(context, 25);
		headerHeight = DensityUtil.dpToPx(context, 35);
		buttonSize = DensityUtil.dpToPx(context, 50);
		footerHeight = DensityUtil.dpToPx(context, 65);
	}
	
	private void addAudioButton(Context context, ViewGroup layout){
		audioButton = new AudioRecorderButton(context);
		audioButton.setId(AUDIO_BUTTON_ID);
		audioButton.setBackgroundResource(RECORD_BUTTON_BACKGROUND);
		// A square of buttonSize, 50dp converted to pixels, centered vertically in the footer.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
		params.addRule(CENTER_VERTICAL);
		params.leftMargin = smallSpacing;
		layout.addView(audioButton, params);
	}
	
	private void addHeader(Context context){
		RelativeLayout layout = new RelativeLayout(context);
		layout.setId(HEADER_LAYOUT_ID);
		layout.setBackgroundColor(getResources().getColor(android.R.color.black));
		titleView = new TextView(context);
		titleView.setGravity(Gravity.CENTER);
		titleView.setTextColor(getResources().getColor(android.R.color.white));
		titleView.setCompoundDrawablePadding(smallSpacing);
		// The title wraps its text and is centered in the header, so a right-hand drawable set
		// through setTitleRight stays centered along with the text.
		android.widget.RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_IN_PARENT);
		layout.addView(titleView, params);
		// The header spans the full width at headerHeight, 35dp.
		addView(layout, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
	}
	
	private void addPhotoButton(Context context, ViewGroup layout){
		photoButton = new Button(context);
		photoButton.setId(PHOTO_BUTTON_ID);
		photoButton.setBackgroundResource(PHOTO_BUTTON_BACKGROUND);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
		params.addRule(CENTER_VERTICAL);
		// Puts the photo button just right of the audio button, so the audio button's id must be
		// set before layout resolves this rule.
		params.addRule(RIGHT_OF, AUDIO_BUTTON_ID);
		params.leftMargin = smallSpacing;
		layout.addView(photoButton, params);
	}
	
	private void addListView(Context context){
		messageList = new ListView(context);
		messageList.setCacheColorHint(getResources().getColor(android.R.color.transparent));
		messageList.setDivider(null);
		// setDivider(null) resets the divider height to zero, so the height is set afterwards to
		// leave a transparent 10dp gap between rows.
		messageList.setDividerHeight(smallSpacing);
		messageList.setSelector(android.R.color.transparent);
		messageList.setVerticalScrollBarEnabled(false);
		messageList.setOverScrollMode(OVER_SCROLL_NEVER);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The list fills only the space between the header and the divider above the footer.
		params.addRule(BELOW, HEADER_LAYOUT_ID);
		params.addRule(ABOVE, DIVIDER_ID);
		addView(messageList, params);
	}
	
	private void addSendButton(Context context, ViewGroup layout){
		sendButton = new Button(context);
		sendButton.setId(TEXT_BUTTON_ID);
		sendButton.setBackgroundResource(SEND_BUTTON_BACKGROUND);
		sendButton.setText(SEND_BUTTON_TEXT);
		sendButton.setTextSize(13);
		// Reuses the footer height (65dp) as width and the header height (35dp) as height, giving
		// a 65 by 35dp button pinned to the right edge.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(footerHeight, headerHeight);
		params.addRule(ALIGN_PARENT_RIGHT);
		params.addRule(CENTER_VERTICAL);
		params.rightMargin = smallSpacing;
		layout.addView(sendButton, params);
	}
	
	/**
	 * The audio, photo and send buttons are added before the input field, whose rules refer to their ids.
	 * The divider is added after the footer because it is anchored above the footer's id.
	 */
	private void addFooter(Context context){
		RelativeLayout layout = new RelativeLayout(context);
		layout.setId(FOOTER_LAYOUT_ID);
		addAudioButton(context, layout);
		addPhotoButton(context, layout);
		addSendButton(context, layout);
		addInputEdit(context, layout);
		// The footer is a full-width strip 65dp tall pinned to the bottom; the 50dp buttons
		// centered in it leave 7.5dp above and below.
		RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, footerHeight);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(layout, params);
		addDivider(context);
	}
	
	private void addInputEdit(Context context, ViewGroup layout){
		inputEdit = new EditText(context);
		inputEdit.setId(EDIT_ID);
		inputEdit.setBackgroundResource(EDIT_BACKGROUND);
		inputEdit.setHint(EDIT_HINT);
		inputEdit.setGravity(Gravity.CENTER);
		inputEdit.setMaxLines(2);
		inputEdit.setTextSize(13);
		// Although the field asks to wrap its content, its width is fixed by the space between the
		// photo button and the send button. Its top and bottom are aligned to the audio button, so
		// its height follows buttonSize (50dp).
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.leftMargin = smallSpacing;
		params.rightMargin = smallSpacing;
		params.addRule(CENTER_VERTICAL);
		params.addRule(RIGHT_OF, PHOTO_BUTTON_ID);
		params.addRule(LEFT_OF, TEXT_BUTTON_ID);
		params.addRule(ALIGN_TOP, AUDIO_BUTTON_ID);
		params.addRule(ALIGN_BOTTOM, AUDIO_BUTTON_ID);
		layout.addView(inputEdit, params);
	}
	
	private void addDivider(Context context){
		View view = new View(context);
		view.setId(DIVIDER_ID);
		view.setBackgroundColor(getResources().getColor(android.R.color.black));
		// The height here is one raw pixel, not converted from dp, so the line stays one pixel
		// thick on every density.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
		params.addRule(ABOVE, FOOTER_LAYOUT_ID);
		addView(view, params);
	}
	
	/**
	 * setCompoundDrawables draws using the drawable's existing bounds, so the bounds are set first
	 * to an iconSize square, 25dp, and the drawable goes on the title's right side, spaced by
	 * smallSpacing.
	 */
	private void setDrawable(Drawable drawable){
		int size = iconSize;
		drawable.setBounds(0, 0, size, size);
		titleView.setCompoundDrawables(null, null, drawable, null);
	}
	
	public  void scrollToPosition(int position){
		// Jumps the list to the given adapter position without animation.
		messageList.setSelection(position);
	}
	
	/**
	 * Returns the input with surrounding whitespace removed, so input made only of spaces yields
	 * an empty string.
	 */
	public String getText(){
		return inputEdit.getText().toString().trim();
	}

	/**
	 * The adapter supplies the rows shown between header and divider.
	 */
	public <T extends ListAdapter> void setAdapter(T adapter) {
		messageList.setAdapter(adapter);
	}

	public void setAudioListener(AudioRecorderButton.AudioFinishListener listener) {
		audioButton.setAudioFinishRecorderListener(listener);
	}

	public void setHeadListener(OnClickListener listener) {
		titleView.setOnClickListener(listener);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		messageList.setOnItemClickListener(listener);
	}

	public void setPhotoListener(OnClickListener listener) {
		photoButton.setOnClickListener(listener);
	}

	public void setText(CharSequence text) {
		// Drops any input-method composing span first, so text still being composed is not kept
		// alongside the new text.
		inputEdit.clearComposingText();
		inputEdit.setText(text);
	}

	public void setTextListener(OnClickListener listener) {
		sendButton.setOnClickListener(listener);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	/**
	 * Loads the drawable for resId and shows it at 25dp to the right of the title.
	 */
	public void setTitleRight(int resId) {
		setDrawable(getResources().getDrawable(resId));
	}

}
