/*
 * Maps each help or report category to a display label and resolves a label back to its constant.
 * Lookups scan values() in declaration order, so when two labels repeat, the earlier constant
 * wins. The static findTypeByText only forwards to the single Companion instance.
 */
package com.dormetro.android.enumtype;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public enum HelpType {

  // 신고
  PARTNER("광고/제휴"),
  REPORT_OUTING("아웃팅"),
  REPORT_UNUSEABLE("남자/미성년자"),
  REPORT_STEALING("사진도용"),
  REPORT_UNPLEASANT("불쾌감을 주는 사진"),
  REPORT_SPAM("스팸신고"),
  REPORT_ETC("기타"),

// 도움말
  HELP_CERT("인증"),
  HELP_BUG("오류신고"),
  HELP_PAY("결제/상품문의"),
  HELP_SUGGESTIONS("개선/건의사항"),
  HELP_ETC("기타");

  private final String text;

  HelpType(
      final String text
  ) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public static final Companion Companion = new Companion();

  /**
   * The label shared by REPORT_ETC and HELP_ETC resolves to REPORT_ETC, because REPORT_ETC is
   * declared earlier. An unknown label also yields HELP_ETC.
   */
  public static HelpType findTypeByText(String typeText) {
    return Companion.findTypeByText(typeText);
  }

  public static final class Companion {

    private Companion() {
    }

    // Falls back to HELP_ETC when no type has the given text
    public HelpType findTypeByText(String typeText) {
      HelpType[] helpTypes = HelpType.values();
      HelpType returnType = HELP_ETC;
      for (HelpType type : helpTypes) {
        // areEqual is null-safe, so a null typeText matches no constant and the method returns
        // HELP_ETC.
        if (Intrinsics.areEqual(type.getText(), typeText)) {
          returnType = type;
          break;
        }
      }
      return returnType;
    }

    public ArrayList<String> textValues() {
      ArrayList<String> result = new ArrayList<>();
      for (HelpType type : HelpType.values()) {
        result.add(type.getText());
      }
      return result;
    }
  }
}
