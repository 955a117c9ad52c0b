package com.ixmenia.snake.ApiResult;

import com.google.gson.JsonElement;

/**
 * Base for paged lists: list stays raw JSON until a subclass decodes it, beside a hasMore flag.
 */
public class ListResult {
    public JsonElement list;
    public boolean hasMore;
}
