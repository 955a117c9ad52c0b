package com.ixmenia.snake.ApiResult;

/**
 * Holds the share title, description, url and logo for a run.
 */
public class RunShareResult {
    public String wxShareTitle;
    public String wxShareDesc;
    public String wxShareUrl;
    public String wxShareLogo;

}
