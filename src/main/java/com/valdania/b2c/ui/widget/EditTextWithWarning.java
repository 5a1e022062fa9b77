/*
 * Builds a vertical pair of an input field and a red warning line that starts hidden, configured
 * from XML attributes for text, hint, warning text, mandatory flag and input type. The constructor
 * reads the attributes first. Then setupTextField applies the input type and, for mandatory
 * fields, a check that runs when focus is lost, and setupWarning styles the warning before both
 * views are added. The warning's visibility is the shared state: getText, isEmpty and isValidEmail
 * show or hide it as a side effect of checking, so callers validate by calling them, and
 * setWarningVisible forces it either way.
 */
package com.valdania.b2c.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdania.R;

public class EditTextWithWarning extends LinearLayout {

   EditText textField;

   public EditText getTextField() {
      return textField;
   }

   /**
    * Read once from the mandatory attribute. The focus listener is only installed when this is
    * true at construction, while getText reads it on each call.
    */
   boolean mandatory ;

   private static final int TYPE_EMAIL = 1;
   /**
    * Input type code from the type attribute, defaulting to 0. setupTextField maps codes 0 to 6 to
    * keyboard types, and only TYPE_EMAIL (1) lets isValidEmail change the warning.
    */
   private final int type;


   TextView warning;

   public EditTextWithWarning(Context context, AttributeSet attrs) {
      super(context, attrs);

      setOrientation(LinearLayout.VERTICAL);

      textField = new EditText(context);
      textField.setBackgroundResource(R.drawable.white_btn);
      int padding = (int) getResources().getDimension(R.dimen.text_view);
      textField.setPadding(padding, padding, padding, padding);
      warning = new TextView(context);

      // The attributes must be read before setupTextField runs, because its switch and its
      // mandatory check depend on type and mandatory.
      TypedArray a = context.getTheme().obtainStyledAttributes(
              attrs,
              R.styleable.EditTextWithWarning,
              0, 0);

      try {
         this.textField.setText(a.getString(R.styleable.EditTextWithWarning_text));
         this.textField.setHint(a.getString(R.styleable.EditTextWithWarning_hint));
         this.warning.setText(a.getString(R.styleable.EditTextWithWarning_warning));
         this.mandatory = a.getBoolean(R.styleable.EditTextWithWarning_mandatory, false);

         type = a.getInt(R.styleable.EditTextWithWarning_type, 0);
      } finally {
         // Recycling in finally returns the TypedArray even if one of the reads throws.
         a.recycle();
      }

      setupTextField();
      setupWarning();

      addView(textField);
      addView(warning);
   }

   private void setupWarning() {
      warning.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
      warning.setTextColor(getContext().getResources().getColor(R.color.light_red));
      warning.setVisibility(GONE);
      LayoutParams params = new LayoutParams(
              LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      params.setMargins(10, 0, 0, 0);
      warning.setLayoutParams(params);
   }

   private void setupTextField() {

      // Codes outside 0 to 6 match no case and leave the EditText's default input type. Codes 2
      // and 5 both give a number keyboard.
      switch (type) {
         case 0: // plain text
            textField.setInputType(InputType.TYPE_CLASS_TEXT);
            break;
         case TYPE_EMAIL:
            textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

            break;
         case 2: // number
            textField.setInputType(InputType.TYPE_CLASS_NUMBER);
            break;
         case 3: // person name
            textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            break;
         case 4: // phone
            textField.setInputType(InputType.TYPE_CLASS_PHONE);
            break;
         case 5: // number
            textField.setInputType(InputType.TYPE_CLASS_NUMBER);
            break;
         case 6: // password
               textField.setInputType(InputType.TYPE_CLASS_TEXT
                       | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // The transformation method masks the characters on screen, on top of the password
            // input type hint.
            textField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            break;
      }

      LayoutParams params = new LayoutParams(
              LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      textField.setLayoutParams(params);


      if (mandatory) {
         textField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
               // On losing focus, a non-empty field first hides the warning and then runs the
               // email check. For an email field that check decides the final visibility; for
               // other types it leaves the warning alone. An empty field gets the warning shown by
               // isEmpty.
               if (!hasFocus
                       && mandatory) {


                  if (!isEmpty()) {
                     warning.setVisibility(GONE);
                  }

                  String text = textField.getText().toString();
                  isValidEmail(text);

               }

            }
         });

      }


   }


   public String getText() {
      String text = textField.getText().toString();

      // Calling getText is also the validation step. An empty mandatory field shows the warning
      // and returns "". Otherwise an email field goes through the pattern check, so even a
      // non-mandatory empty email field shows the warning.
      if (mandatory && (text == null || text.contentEquals(""))) {
         warning.setVisibility(VISIBLE);
      } else if (type == TYPE_EMAIL) isValidEmail(text);


      return text;
   }

   /**
    * Changes only the message; visibility stays as it was.
    */
   public void setWarning(String text) {
      warning.setText(text);
   }

   public void setWarning(int id) {
      warning.setText(getContext().getResources().getString(id));
   }

   public boolean isEmpty() {


      // Only a field with no characters counts as empty, so whitespace-only text counts as filled.
      // This method can show the warning but never hides it.
      boolean empty = textField.getText().toString().contentEquals("");
      if (empty) {
         warning.setVisibility(VISIBLE);
      }

      return empty;

   }

   public boolean isValidEmail(String target) {
      boolean res;
      if (target == null) {
         res = false;
      } else {
         res = Patterns.EMAIL_ADDRESS.matcher(target).matches();
      }

      if (!res && type == TYPE_EMAIL) {
         warning.setVisibility(VISIBLE);
      } else if (type == TYPE_EMAIL) {
         warning.setVisibility(GONE);
      }

      return res;

   }

   public void setWarningVisible(boolean visible) {
      warning.setVisibility(visible ? VISIBLE : GONE);
   }

   public void setText(String text) {
      this.textField.setText(text);
   }
}
