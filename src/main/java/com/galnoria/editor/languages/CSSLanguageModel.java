/*
 * Names the CSS model and, in initModel, fills the inherited lists with the common word separators
 * and the .css extension.
 */
package com.galnoria.editor.languages;

public class CSSLanguageModel extends BaseLanguageModel {

    @Override
    public String getName() {
        return "CSS";
    }

    @Override
    public void initModel() {
        wordSeparators.addAll(commonWordSeparators);
        fileExtensions.add(".css");
    }

}
