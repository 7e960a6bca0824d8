package com.rensatro.tklive.beauty;

/**
 * A motion sticker template, known by the path of its files.
 */
public class MotionTemplateItem {
    private final String templatePath;

    public MotionTemplateItem(String templatePath) {
        this.templatePath = templatePath;
    }

    public String getTemplatePath() {
        return templatePath;
    }
}
