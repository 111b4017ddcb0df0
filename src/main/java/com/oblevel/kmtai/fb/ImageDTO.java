package com.oblevel.kmtai.fb;

import java.io.Serializable;

/**
 * An image of a feed post. FbFeedDTO keeps a list of them; nothing reads one yet.
 */
public class ImageDTO implements Serializable {
}
