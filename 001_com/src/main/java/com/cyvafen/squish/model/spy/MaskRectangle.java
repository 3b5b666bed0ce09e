package com.cyvafen.squish.model.spy;

import java.util.Objects;

/**
 * One rectangle of a screenshot verification's mask, with its coordinates and type ("positive" or
 * "negative") kept as the strings of the verification point file.
 */
public class MaskRectangle {
	private final String x;
	private final String y;
	private final String width;
	private final String height;
	private final String type;

	/**
	 * Nothing is parsed or checked: the strings are stored as given and may be null, which equals
	 * and hashCode accept.
	 */
	public MaskRectangle(String x, String y, String width, String height, String type) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.type = type;
	}

	public String getX() {
		return x;
	}

	public String getY() {
		return y;
	}

	public String getWidth() {
		return width;
	}

	public String getHeight() {
		return height;
	}

	public String getType() {
		return type;
	}

	@Override
	public int hashCode() {
		return Objects.hash(x, y, width, height, type);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MaskRectangle))
			return false;
		MaskRectangle other = (MaskRectangle) obj;
		// Coordinates compare as text, so x "5" and x "05" make different rectangles.
		return Objects.equals(x, other.x) && Objects.equals(y, other.y) && Objects.equals(width, other.width)
				&& Objects.equals(height, other.height) && Objects.equals(type, other.type);
	}
}
