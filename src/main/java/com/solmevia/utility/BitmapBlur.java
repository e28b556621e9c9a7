/*
 * Blurs a bitmap's colour channels with a stack blur, a sliding weighted average whose cost per
 * pixel does not grow with the radius. The constructor copies the pixels once. blur runs a
 * horizontal pass into separate red, green and blue arrays, then a vertical pass from those back
 * into blurredPixels. The getters build a new ARGB bitmap from that result, so blur must run
 * before getBlurredBitmap or saveBlurredBitmap.
 */
package com.solmevia.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.FileOutputStream;

public class BitmapBlur {
	private Bitmap bitmap;
	/**
	 * Output of blur, in the same packed ARGB layout as pixels; null until blur runs.
	 */
	private int[] blurredPixels;

	private int[] pixels;
	
	private int width  = -1;
	private int height = -1;

	/**
	 * Becomes true once any scanned source pixel is not fully opaque and is never reset, so it
	 * carries over to later blur calls.
	 */
	private boolean hasAlpha = false;
	
	public BitmapBlur(Bitmap bitmap) {
		width = bitmap.getWidth();
		height= bitmap.getHeight();
		this.bitmap = bitmap;
		
		pixels = new int[width * height];
		this.bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
	}
	
	// 栈模糊：先水平后垂直
	public void blur(int radius) {
		// A radius below 1 is treated as 1.
		radius = (radius >= 1) ? radius : 1;
		blurredPixels = pixels.clone();

		final int widthMinus1 = width - 1;
		final int heightMinus1 = height - 1;
		final int newLength = width * height;
		final int diameter = radius + radius + 1;

		int[] r = new int[newLength];
		int[] g = new int[newLength];
		int[] b = new int[newLength];
		
		int[] vmin = new int[Math.max(width, height)];
		
		// divsum is the sum of the triangular weights. For radius 2: diameter 5, ((5+1)/2)^2 = 9 =
		// 1+2+3+2+1. dv turns a weighted channel sum, at most 255 times divsum, into its average
		// by table lookup instead of division.
		int divsum = (diameter + 1) >> 1;
		divsum *= divsum;
		
		int[] dv = new int[divsum * 256];
		for (int i = 0; i < divsum * 256; ++i) {
			dv[i] = (i / divsum);
		}
		
		int offset = 0;
		// Ring buffer holding the diameter pixels of the current window as RGB triples;
		// stackPointer marks the centre.
		int[][] stack = new int[diameter][3];
		int radiusPlus1 = radius + 1;
		int pixelIndex = 0;
		
		// 水平方向
		for (int y = 0; y < height; ++y) {
			int rSum = 0, gSum = 0, bSum = 0;
			int rInSum = 0, gInSum = 0, bInSum = 0;
			int rOutSum = 0, gOutSum = 0, bOutSum = 0;
			for (int i = -radius; i <= radius; ++i) {
				// Positions beyond the row ends are clamped to the edge pixel, so borders repeat
				// instead of fading.
				int p = blurredPixels[Math.min(widthMinus1, Math.max(i, 0)) + pixelIndex];
				int[] sir = stack[i + radius];
				sir[0] = (p & 0xff0000) >> 16;
				sir[1] = (p & 0x00ff00) >> 8;
				sir[2] = p & 0x0000ff;
				// The weight falls from radius+1 at the centre to 1 at the ends. The centre and
				// left half feed the out sums, and the right half feeds the in sums.
				int weight = radiusPlus1 - Math.abs(i);
				rSum += sir[0] * weight;
				gSum += sir[1] * weight;
				bSum += sir[2] * weight;
				if (i > 0) {
					rInSum += sir[0];
					gInSum += sir[1];
					bInSum += sir[2];
				} else {
					rOutSum += sir[0];
					gOutSum += sir[1];
					bOutSum += sir[2];
				}
			}
			int stackPointer = radius;
			for (int x = 0; x < width; ++x) {
				// 检查原图是否含有透明像素
				if (!hasAlpha) {
					int index = width * y + x;
					if (index >= pixels.length) {
						index = pixels.length - 1;
					}
					hasAlpha = Color.alpha(pixels[index]) != 255;
				}
				r[pixelIndex] = dv[rSum];
				g[pixelIndex] = dv[gSum];
				b[pixelIndex] = dv[bSum];
				
				// Slides the window one pixel. It subtracts the leaving half, replaces the oldest
				// stack entry with the entering pixel, then moves one entry from the in sums to
				// the out sums so the next centre is weighted correctly.
				rSum -= rOutSum;
				gSum -= gOutSum;
				bSum -= bOutSum;
				
				int[] sir = stack[(stackPointer - radius + diameter) % diameter];
				rOutSum -= sir[0];
				gOutSum -= sir[1];
				bOutSum -= sir[2];
				
				if (y == 0) {
					// Clamped right-hand source column, computed on the first row and reused for
					// all rows.
					vmin[x] = Math.min(x + radius + 1, widthMinus1);
				}
				int p = blurredPixels[vmin[x] + offset];
				sir[0] = (p & 0xff0000) >> 16;
				sir[1] = (p & 0x00ff00) >> 8;
				sir[2] = p & 0x0000ff;
				
				rInSum += sir[0];
				gInSum += sir[1];
				bInSum += sir[2];
				
				rSum += rInSum;
				gSum += gInSum;
				bSum += bInSum;
				
				stackPointer = (stackPointer + 1) % diameter;
				sir = stack[stackPointer];
				
				rOutSum += sir[0];
				gOutSum += sir[1];
				bOutSum += sir[2];
				
				rInSum -= sir[0];
				gInSum -= sir[1];
				bInSum -= sir[2];
				
				pixelIndex++;
			}
			offset += width;
		}
		
		// 垂直方向
		for (int x = 0; x < width; ++x) {
			int rSum = 0, gSum = 0, bSum = 0;
			int rInSum = 0, gInSum = 0, bInSum = 0;
			int rOutSum = 0, gOutSum = 0, bOutSum = 0;
			// Starts radius rows above the top; Math.max(0, yp) clamps those rows to row 0.
			int yp = -radius * width;
			for (int i = -radius; i <= radius; ++i) {
				int index = Math.max(0, yp) + x;
				int[] sir = stack[i + radius];
				sir[0] = r[index];
				sir[1] = g[index];
				sir[2] = b[index];
				int weight = radiusPlus1 - Math.abs(i);
				rSum += r[index] * weight;
				gSum += g[index] * weight;
				bSum += b[index] * weight;
				if (i > 0) {
					rInSum += sir[0];
					gInSum += sir[1];
					bInSum += sir[2];
				} else {
					rOutSum += sir[0];
					gOutSum += sir[1];
					bOutSum += sir[2];
				}
				// Stops stepping down at the last row, so a short image keeps reusing its bottom
				// row.
				if (i < heightMinus1) {
					yp += width;
				}
			}
			int yi = x;
			int stackPointer = radius;
			for (int y = 0; y < height; ++y) {
				// With transparency present, each pixel keeps its original alpha; otherwise every
				// output pixel is made opaque.
				if (hasAlpha) {
					blurredPixels[yi] = (0xff000000 & blurredPixels[yi]) | (dv[rSum] << 16) | (dv[gSum] << 8) | dv[bSum];
				} else {
					blurredPixels[yi] = 0xff000000 | (dv[rSum] << 16) | (dv[gSum] << 8) | dv[bSum];
				}
				
				rSum -= rOutSum;
				gSum -= gOutSum;
				bSum -= bOutSum;
				
				int[] sir = stack[(stackPointer - radius + diameter) % diameter];
				rOutSum -= sir[0];
				gOutSum -= sir[1];
				bOutSum -= sir[2];
				
				if (x == 0) {
					// Offset of the clamped lower source row, stored on the first column and
					// reused for all columns.
					vmin[y] = Math.min(y + radiusPlus1, heightMinus1) * width;
				}
				int p = vmin[y] + x;
				sir[0] = r[p];
				sir[1] = g[p];
				sir[2] = b[p];
				
				rInSum += sir[0];
				gInSum += sir[1];
				bInSum += sir[2];
				
				rSum += rInSum;
				gSum += gInSum;
				bSum += bInSum;
				
				stackPointer = (stackPointer + 1) % diameter;
				sir = stack[stackPointer];
				
				rOutSum += sir[0];
				gOutSum += sir[1];
				bOutSum += sir[2];
				
				rInSum -= sir[0];
				gInSum -= sir[1];
				bInSum -= sir[2];
				
				yi += width;
			}
		}
	}
	
	public Bitmap getBlurredBitmap() {
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		// setPixels then overwrites every pixel of the drawn copy, since the width and height
		// match.
		new Canvas(result).drawBitmap(bitmap, 0.0f, 0.0f, new Paint());
		result.setPixels(blurredPixels, 0, width, 0, 0, width, height);
		return result;
	}
	
	public void saveBlurredBitmap(String path) {
		Bitmap result = Bitmap.createBitmap(this.bitmap.getWidth(), this.bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		new Canvas(result).drawBitmap(this.bitmap, 0.0f, 0.0f, new Paint());
		result.setPixels(blurredPixels, 0, width, 0, 0, width, height);
		try {
			FileOutputStream stream = new FileOutputStream(path);
			// The quality argument has no effect for PNG, which is lossless; any exception is only
			// printed.
			result.compress(Bitmap.CompressFormat.PNG, 90, stream);
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
}
