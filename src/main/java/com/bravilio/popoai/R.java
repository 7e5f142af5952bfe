package com.bravilio.popoai;

public final class R {
  private R() {}

  public static final class drawable {
    public static int assist_bubble = 0x7f070077;

    private drawable() {}
  }

  public static final class id {
    public static int webview = 0x7f0801ba;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001c;

    public static int assist_service_desc = 0x7f0f001e;

    public static int home_url = 0x7f0f001d;

    private string() {}
  }

  public static final class style {
    public static int Theme_PopoAI = 0x7f100271;

    private style() {}
  }

  public static final class xml {
    public static int assist_service = 0x7f120000;

    public static int file_paths = 0x7f120001;

    public static int network_security_config = 0x7f120002;

    private xml() {}
  }
}
