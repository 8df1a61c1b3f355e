package com.vanniktech.emoji;

import com.vanniktech.emoji.emoji.Emoji;

/**
 * Contract for an edit text that accepts emoji input and scales emoji to a pixel size. Each size
 * setter has an overload that takes an extra maxEmojis flag, and getEmojiSize returns pixels.
 */
public interface EmojiEditTextInterface {

  /**
   * Inputs a {@link Emoji} into the {@link android.widget.EditText}.
   *
   * @param emoji the Emoji to input.
   */
  void input(Emoji emoji);

  /**
   * Backspace on the {@link android.widget.EditText}.
   */
  void backspace();

  /**
   * Sets the emoji size in pixel for the {@link android.widget.EditText}.
   *
   * @param pixels the pixels to set for the emoji size.
   */
  void setEmojiSize(final int pixels, final boolean maxEmojis);

  /**
   * Sets the emoji size from dimension resources for the {@link android.widget.EditText}.
   *
   * @param resource the dimension resource to set for the emoji size.
   */
  void setEmojiSizeRes(final int resource, final boolean maxEmojis);

  /**
   * Sets the emoji size in pixel for the {@link android.widget.EditText}.
   *
   * @param pixels the pixels to set for the emoji size.
   */
  void setEmojiSize(final int pixels);

  /**
   * Sets the emoji size from dimension resources for the {@link android.widget.EditText}.
   *
   * @param resource the dimension resource to set for the emoji size.
   */
  void setEmojiSizeRes(final int resource);

  /**
   * Returns the emoji size for the {@link android.widget.EditText}.
   *
   * @return the emoji size in pixel.
   */
  float getEmojiSize();
}
