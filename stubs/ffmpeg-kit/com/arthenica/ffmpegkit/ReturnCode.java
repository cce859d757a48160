// Stand-in for FFmpegKit's ReturnCode: the program's exit code, 255 when the session was cancelled.
package com.arthenica.ffmpegkit;

public class ReturnCode {
  public static final int SUCCESS = 0;
  public static final int CANCEL = 255;

  private final int value;

  public ReturnCode(int value) {
    this.value = value;
  }

  public int getValue() { return value; }

  public static boolean isSuccess(ReturnCode returnCode) {
    return returnCode != null && returnCode.value == SUCCESS;
  }

  public static boolean isCancel(ReturnCode returnCode) {
    return returnCode != null && returnCode.value == CANCEL;
  }
}
