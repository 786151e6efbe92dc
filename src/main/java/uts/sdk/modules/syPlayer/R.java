package uts.sdk.modules.syPlayer;

public final class R {
  private R() {}
}
