package com.ixmenia.snake.ApiResult;

import com.google.gson.l;

/**
 * list stays unparsed until a subclass getter converts it with Gson into its own element type.
 */
public class ListResult {
    public l list;
    public boolean hasMore;
}
