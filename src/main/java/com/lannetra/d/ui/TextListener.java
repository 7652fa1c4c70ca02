/*
 * Callback that TextField's run() calls with the text the user confirmed.
 */
package com.lannetra.d.ui;

public interface TextListener {
  void onTextChanged(String text);
}
