/*
 * Resolves a badge's display settings once, during construction, by merging a caller-supplied
 * State with the styled attributes of a badge XML resource and with theme defaults. For each
 * setting, a value present in the override State wins. Otherwise the attribute value is read, and
 * when that is absent a literal or a dimension-resource default is used. The merged values live in
 * a private State that the package-private getters read. The override State is kept, so setAlpha
 * can write to both objects. State is Parcelable, so an override can be saved and restored field
 * by field in one fixed order.
 */
package badge;

import app.res.Dimens;
import app.res.Plurals;
import app.res.ResourceIds;
import app.res.Strings;
import app.res.Styles;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.google.android.material.drawable.DrawableUtils;
import com.google.android.material.internal.ThemeEnforcement;

import java.util.Locale;

import theme.ColorResources;
import theme.TextStyle;

public final class BadgeState {
  /**
   * These fields are fixed during construction from attributes or dimension resources, and unlike
   * the State values they have no override path.
   */
  final float badgeHeight;
  final int badgeWidth;
  final int badgeInset;

  /**
   * Like badgeHeight, this falls back to -1 when the style lacks the attribute.
   */
  final float badgeSize;

  final float horizontalOffset;
  final float verticalOffset;
  final float cornerRadius;
  final float borderWidth;
  int gravity;
  /**
   * This is kept apart from state.maxCharacterCount: it comes straight from an attribute with
   * default 0. getMaxCharacterCount returns the State value, not this field.
   */
  int maxCharacterCount;

  /**
   * This is the same instance the constructor received, or a fresh State when null was passed,
   * with resId possibly replaced.
   */
  private final State overrideState;

  /**
   * Holds the resolved values, and every getter reads from here.
   */
  private final State state = new State();

  /**
   * A nonzero badgeResId is written into stateOverride.resId, so the caller's State object is
   * changed. A zero badgeResId keeps whatever resId the override already had.
   */
  BadgeState(
      Context context,
      int badgeResId,
      int defStyleAttr,
      int defStyleRes,
      State stateOverride) {
    // A fresh State carries only unset markers (-2 ints, null boxed fields, 0 style ids), so every
    // setting then falls back to attributes or defaults.
    if (stateOverride == null) {
      stateOverride = new State();
    }
    if (badgeResId != 0) {
      stateOverride.resId = badgeResId;
    }
    // The TypedArray is recycled further down, so every attributeSet read has to stay above that
    // recycle call.
    TypedArray attributeSet = obtainStyledAttributes(context, stateOverride.resId, defStyleAttr, defStyleRes);
    Resources res = context.getResources();
    this.badgeHeight = attributeSet.getDimensionPixelSize(ResourceIds.v, -1);
    // These two values come only from dimension resources and never from the badge style.
    this.badgeWidth = context.getResources().getDimensionPixelSize(Dimens.O);
    this.badgeInset = context.getResources().getDimensionPixelSize(Dimens.Q);
    this.badgeSize = attributeSet.getDimensionPixelSize(ResourceIds.F, -1);
    // When the style lacks an attribute, each of these four falls back to a dimension resource.
    // horizontalOffset and cornerRadius share one fallback resource, and verticalOffset and
    // borderWidth share the other.
    this.horizontalOffset = attributeSet.getDimension(ResourceIds.D, res.getDimension(Dimens.n));
    this.verticalOffset = attributeSet.getDimension(ResourceIds.I, res.getDimension(Dimens.o));
    this.cornerRadius = attributeSet.getDimension(ResourceIds.u, res.getDimension(Dimens.n));
    this.borderWidth = attributeSet.getDimension(ResourceIds.E, res.getDimension(Dimens.o));
    this.gravity = attributeSet.getInt(ResourceIds.P, 1);
    this.maxCharacterCount = attributeSet.getInt(ResourceIds.s, 0);

    // -2 marks an unset alpha and resolves to fully opaque 255. State itself starts at 255, so -2
    // arrives here only if it was stored explicitly.
    this.state.alpha = stateOverride.alpha == -2 ? 255 : stateOverride.alpha;

    // Example: override -2 with the attribute set to 5 gives 5, and override -2 with no attribute
    // gives -1, which hasNumber reads as no number.
    if (stateOverride.number != -2) {
      // Number is already set to non-default, use this value.
      this.state.number = stateOverride.number;
    } else if (attributeSet.hasValue(ResourceIds.O)) {
      this.state.number = attributeSet.getInt(ResourceIds.O, 0);
    } else {
      // Default to no number
      this.state.number = -1;
    }

    // Text has no default. If neither the override nor the attribute supplies it, state.text stays
    // null and hasText returns false.
    if (stateOverride.text != null) {
      this.state.text = stateOverride.text;
    } else if (attributeSet.hasValue(ResourceIds.y)) {
      this.state.text = attributeSet.getString(ResourceIds.y);
    }

    // This is copied as-is with no attribute fallback, so it may stay null.
    this.state.contentDescription = stateOverride.contentDescription;

    this.state.numberText =
        stateOverride.numberText == null
            ? context.getString(Strings.l)
            : stateOverride.numberText;

    // For these two int style ids, 0 counts as unset, so an override of 0 always yields the
    // default.
    this.state.textStyle =
        stateOverride.textStyle == 0 ? Plurals.a : stateOverride.textStyle;

    this.state.labelStyle =
        stateOverride.labelStyle == 0 ? Strings.r : stateOverride.labelStyle;
    // Null or true gives true, and only an explicit false turns auto adjust off.
    this.state.autoAdjust =
        stateOverride.autoAdjust == null || stateOverride.autoAdjust;

    // Here -2 is both the unset marker and the attribute default, so with no override and no
    // attribute the resolved value stays -2.
    this.state.maxNumber =
        stateOverride.maxNumber == -2
            ? attributeSet.getInt(ResourceIds.M, -2)
            : stateOverride.maxNumber;

    this.state.maxCharacterCount =
        stateOverride.maxCharacterCount == -2
            ? attributeSet.getInt(ResourceIds.N, -2)
            : stateOverride.maxCharacterCount;

    // From here on, null means unset for the boxed fields. Any non-null override, including 0, is
    // used unchanged.
    this.state.numberResId =
        stateOverride.numberResId == null
            ? attributeSet.getResourceId(ResourceIds.w, Styles.b)
            : stateOverride.numberResId;

    this.state.numberColor =
        stateOverride.numberColor == null
            ? attributeSet.getResourceId(ResourceIds.x, 0)
            : stateOverride.numberColor;

    this.state.textAppearance =
        stateOverride.textAppearance == null
            ? attributeSet.getResourceId(ResourceIds.G, Styles.b)
            : stateOverride.textAppearance;

    this.state.textResId =
        stateOverride.textResId == null
            ? attributeSet.getResourceId(ResourceIds.H, 0)
            : stateOverride.textResId;

    // The colour is reduced to the default colour of its ColorStateList, so state-dependent
    // colours collapse to one int.
    this.state.backgroundColor =
        stateOverride.backgroundColor == null
            ? readColor(context, attributeSet, ResourceIds.r)
            : stateOverride.backgroundColor;

    // This must be resolved before textColor, whose last fallback builds a TextStyle from this id.
    this.state.badgeResId =
            stateOverride.badgeResId == null
                    ? attributeSet.getResourceId(ResourceIds.z, Styles.d)
                    : stateOverride.badgeResId;

    // The text colour is taken from the override first, then from the attribute, then from the
    // default colour of the TextStyle for the resolved badgeResId.
    if (stateOverride.textColor != null) {
      this.state.textColor = stateOverride.textColor;
    } else {
      int attributeIndex = ResourceIds.A;
      if (attributeSet.hasValue(attributeIndex)) {
        this.state.textColor = readColor(context, attributeSet, attributeIndex);
      } else {
        this.state.textColor =
                (new TextStyle(context, this.state.badgeResId)).getTextColor().getDefaultColor();
      }
    }

    // With no override and no attribute, the literal 8388661 is used.
    this.state.badgeGravity =
            stateOverride.badgeGravity == null
                    ? attributeSet.getInt(ResourceIds.t, 8388661)
                    : stateOverride.badgeGravity;

    this.state.horizontalInset =
        stateOverride.horizontalInset == null
            ? attributeSet.getDimensionPixelSize(
                ResourceIds.C, res.getDimensionPixelSize(Dimens.P))
            : stateOverride.horizontalInset;

    this.state.verticalInset =
        stateOverride.verticalInset == null
            ? attributeSet.getDimensionPixelSize(
                ResourceIds.B, res.getDimensionPixelSize(Dimens.p))
            : stateOverride.verticalInset;

    // Both vertical offsets default to 0, and they must be assigned first because the two
    // horizontal offsets below fall back to them.
    this.state.verticalOffsetLarge =
        stateOverride.verticalOffsetLarge == null
            ? attributeSet.getDimensionPixelOffset(ResourceIds.J, 0)
            : stateOverride.verticalOffsetLarge;

    this.state.verticalOffsetSmall =
        stateOverride.verticalOffsetSmall == null
            ? attributeSet.getDimensionPixelOffset(ResourceIds.Q, 0)
            : stateOverride.verticalOffsetSmall;

    // With no override and no attribute, horizontalOffset copies the resolved verticalOffsetLarge,
    // and horizontalOffsetSmall copies verticalOffsetSmall. Example: verticalOffsetLarge 4 with no
    // horizontal attribute gives horizontalOffset 4.
    this.state.horizontalOffset =
        stateOverride.horizontalOffset == null
            ? attributeSet.getDimensionPixelOffset(ResourceIds.K, this.state.verticalOffsetLarge)
            : stateOverride.horizontalOffset;
    this.state.horizontalOffsetSmall =
        stateOverride.horizontalOffsetSmall == null
            ? attributeSet.getDimensionPixelOffset(ResourceIds.R, this.state.verticalOffsetSmall)
            : stateOverride.horizontalOffsetSmall;

    this.state.localeOffset =
        stateOverride.localeOffset == null
            ? attributeSet.getDimensionPixelOffset(ResourceIds.L, 0)
            : stateOverride.localeOffset;

    // The circle sizes have no attribute source, so an unset size is 0.
    this.state.largeCircleSize =
            stateOverride.largeCircleSize == null
                    ? 0
                    : stateOverride.largeCircleSize;
    this.state.smallCircleSize =
            stateOverride.smallCircleSize == null
                    ? 0
                    : stateOverride.smallCircleSize;

    // Visibility is false unless the override or the attribute turns it on.
    this.state.visible = stateOverride.visible == null ? attributeSet.getBoolean(ResourceIds.q, false)
            : stateOverride.visible;

    // No attribute reads may follow this point.
    attributeSet.recycle();

    // The locale does not depend on the TypedArray, so resolving it after recycling is fine. From
    // API 24 the FORMAT-category default is used; older versions only offer the single default
    // locale.
    if (stateOverride.locale == null) {
      this.state.locale =
          Build.VERSION.SDK_INT >= 24
              ? Locale.getDefault(Locale.Category.FORMAT)
              : Locale.getDefault();
    } else {
      this.state.locale = stateOverride.locale;
    }
    this.overrideState = stateOverride;
  }

  /**
   * Reads the attribute as a ColorStateList and keeps only its default colour.
   */
  private static int readColor(
      Context context, TypedArray attributeSet, int index) {
    return ColorResources.getColorStateList(context, attributeSet, index).getDefaultColor();
  }

  /**
   * A nonzero themeResId has its XML parsed with the tag name "badge", and the parsed style
   * attribute becomes the default style. If that style is 0, or no resource was given, defStyleRes
   * is used. With no resource the AttributeSet stays null, so only the theme and the default style
   * feed the result.
   */
  private TypedArray obtainStyledAttributes(
      Context context,
      int themeResId,
      int defStyleAttr,
      int defStyleRes) {
    int themeAttributeId = 0;
    AttributeSet attributeSet = null;
    if (themeResId != 0) {
      attributeSet = DrawableUtils.parseDrawableXml(context, themeResId, "badge");
      themeAttributeId = attributeSet.getStyleAttribute();
    }
    if (themeAttributeId == 0) {
      themeAttributeId = defStyleRes;
    }
    return ThemeEnforcement.obtainStyledAttributes(context, attributeSet, ResourceIds.p, defStyleAttr,
            themeAttributeId);
  }

  int getTopOffset() {
    return this.state.horizontalOffsetSmall;
  }

  int getEndOffset() {
    return this.state.verticalOffsetSmall;
  }

  /**
   * -1 is the value the constructor stores when neither the override nor the attribute gives a
   * number.
   */
  boolean hasNumber() {
    return this.state.number != -1;
  }

  boolean hasText() {
    return state.text != null;
  }

  boolean isVisible() {
    return this.state.visible;
  }

  boolean isAutoAdjust() {
    return this.state.autoAdjust;
  }

  int getAlpha() {
    return state.alpha;
  }

  int getLargeCircleSize() {
    return state.largeCircleSize;
  }

  int getSmallCircleSize() {
    return state.smallCircleSize;
  }

  // Updates both the override state and the resolved state.
  void setAlpha(int alpha) {
    this.overrideState.alpha = alpha;
    this.state.alpha = alpha;
  }

  int getBackgroundColor() {
    return this.state.backgroundColor;
  }

  int getBadgeGravity() {
    return this.state.badgeGravity;
  }

  int getHorizontalInset() {
    return this.state.horizontalInset;
  }

  int getNumberColor() {
    return this.state.numberColor;
  }

  int getNumberResId() {
    return this.state.numberResId;
  }

  int getTextColor() {
    return this.state.textColor;
  }

  int getVerticalInset() {
    return this.state.verticalInset;
  }

  int getTextResId() {
    return this.state.textResId;
  }

  int getTextAppearance() {
    return this.state.textAppearance;
  }

  int getLabelStyle() {
    return this.state.labelStyle;
  }

  CharSequence getContentDescription() {
    return this.state.contentDescription;
  }

  CharSequence getNumberText() {
    return this.state.numberText;
  }

  int getTextStyle() {
    return this.state.textStyle;
  }

  int getHorizontalOffset() {
    return this.state.horizontalOffset;
  }

  int getVerticalOffsetLarge() {
    return this.state.verticalOffsetLarge;
  }

  int getLocaleOffset() {
    return this.state.localeOffset;
  }

  /**
   * This may return -2 when neither the override nor the attribute set a maximum.
   */
  int getMaxNumber() {
    return this.state.maxNumber;
  }

  /**
   * Returns the State value, which may be -2 when unset, not this class's own maxCharacterCount
   * field.
   */
  int getMaxCharacterCount() {
    return this.state.maxCharacterCount;
  }

  int getNumber() {
    return this.state.number;
  }

  Locale getLocale() {
    return this.state.locale;
  }

  String getText() {
    return this.state.text;
  }

  int getBadgeResId() {
    return this.state.badgeResId;
  }

  /**
   * Serves both as override input and as resolved output. In override input, null boxed fields, -2
   * in number, maxNumber and maxCharacterCount, 0 in the style ids and alpha -2 all mean unset.
   */
  public static final class State implements Parcelable {
    public static final Parcelable.Creator<State> CREATOR =
            new Parcelable.Creator<State>() {
              @Override
              public State createFromParcel(Parcel in) {
                return new State(in);
              }

              @Override
              public State[] newArray(int size) {
                return new State[size];
              }
            };

    private Integer numberResId;

    private Integer textResId;

    private Integer textAppearance;
    private int labelStyle;

    private Integer badgeResId;

    private Integer textColor;


    /**
     * This is the badge XML resource to parse, and 0 means none, so only the theme and default
     * style apply.
     */
    private int resId;

    private int alpha = 255;

    private int number = -2;

    private String text;

    private CharSequence contentDescription;


    private CharSequence numberText;

    private int textStyle;



    private Integer numberColor;

    private Integer backgroundColor;

    private Integer badgeGravity;


    private Integer horizontalInset;

    private Integer verticalInset;

    private Integer verticalOffsetLarge;

    private Integer verticalOffsetSmall;

    private Integer horizontalOffset;

    private Integer horizontalOffsetSmall;

    private Integer localeOffset;

    private Integer largeCircleSize;
    private Integer smallCircleSize;

    private int maxNumber = -2;

    private int maxCharacterCount = -2;
    private Boolean autoAdjust = true;

    private Locale locale;
    private Integer extra;
    private Boolean visible;

    public State() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Reordering either side, or
     * adding a field to only one of them, shifts every later value. Boxed fields go through
     * readSerializable so that null round-trips.
     */
    State(Parcel in) {
      resId = in.readInt();
      backgroundColor = (Integer) in.readSerializable();
      textColor = (Integer) in.readSerializable();
      badgeResId = (Integer) in.readSerializable();
      numberResId = (Integer) in.readSerializable();
      numberColor = (Integer) in.readSerializable();
      textAppearance = (Integer) in.readSerializable();
      textResId = (Integer) in.readSerializable();
      alpha = in.readInt();
      text = in.readString();
      number = in.readInt();
      maxNumber = in.readInt();
      maxCharacterCount = in.readInt();
      contentDescription = in.readString();
      numberText = in.readString();
      textStyle = in.readInt();
      badgeGravity = (Integer) in.readSerializable();
      horizontalInset = (Integer) in.readSerializable();
      verticalInset = (Integer) in.readSerializable();
      verticalOffsetLarge = (Integer) in.readSerializable();
      verticalOffsetSmall = (Integer) in.readSerializable();
      horizontalOffset = (Integer) in.readSerializable();
      horizontalOffsetSmall = (Integer) in.readSerializable();
      localeOffset = (Integer) in.readSerializable();
      largeCircleSize = (Integer) in.readSerializable();
      smallCircleSize = (Integer) in.readSerializable();
      autoAdjust = (Boolean) in.readSerializable();
      locale = (Locale) in.readSerializable();
      visible = (Boolean) in.readSerializable();
      extra = (Integer) in.readSerializable();
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(resId);
      dest.writeSerializable(backgroundColor);
      dest.writeSerializable(textColor);
      dest.writeSerializable(badgeResId);
      dest.writeSerializable(numberResId);
      dest.writeSerializable(numberColor);
      dest.writeSerializable(textAppearance);
      dest.writeSerializable(textResId);
      dest.writeInt(alpha);
      dest.writeString(text);
      dest.writeInt(number);
      dest.writeInt(maxNumber);
      dest.writeInt(maxCharacterCount);
      // toString drops any spans from CharSequence values, and null is written as null so it reads
      // back as null.
      dest.writeString(contentDescription != null ? contentDescription.toString() : null);
      dest.writeString(numberText != null ? numberText.toString() : null);
      dest.writeInt(textStyle);
      dest.writeSerializable(badgeGravity);
      dest.writeSerializable(horizontalInset);
      dest.writeSerializable(verticalInset);
      dest.writeSerializable(verticalOffsetLarge);
      dest.writeSerializable(verticalOffsetSmall);
      dest.writeSerializable(horizontalOffset);
      dest.writeSerializable(horizontalOffsetSmall);
      dest.writeSerializable(localeOffset);
      dest.writeSerializable(largeCircleSize);
      dest.writeSerializable(smallCircleSize);
      dest.writeSerializable(autoAdjust);
      dest.writeSerializable(locale);
      dest.writeSerializable(visible);
      dest.writeSerializable(extra);
    }


  }
}
