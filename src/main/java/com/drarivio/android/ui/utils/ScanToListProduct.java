/*
 * Holds one row of a scanned product list and loads such rows from CSV files fetched by URL. Both
 * loaders fetch text through CustomHttpRequest.get, drop the first line as a header, split each
 * remaining line with parseCsvLine and return the kept rows through the given Callback.
 * Consignment files are filtered by customer ID and carry a quantity; product files carry a
 * category and leave quantity at -1.
 */
package com.drarivio.android.ui.utils;

import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.CustomHttpRequest;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ScanToListProduct implements Serializable{

  public final String name;
  public final String category;
  public final String sku;
  public final int quantity;

  /**
   * Callers pass a trimmed string; "5" becomes 5, while "", "abc" or null all leave -1.
   */
  public ScanToListProduct(String name, String category, String sku,
      String quantity) {
    super();
    this.name = name;
    this.category = category;
    this.sku = sku;
    int q = -1;
    try {
      q = Integer.parseInt(quantity);
    } catch (NumberFormatException e) {
      // an empty or non-numeric quantity stays -1
    } finally {
      this.quantity = q;
    }
  }

  public ScanToListProduct(String name, String category, String sku) {
    this.name = name;
    this.category = category;
    this.sku = sku;
    this.quantity = -1;
  }

  /**
   * Splits one CSV line on commas outside double quotes, e.g. a,"b,c",d gives [a, b,c, d] and
   * "x""y" gives x"y.
   */
  private static String[] parseCsvLine(String line) {
    List<String> result = new ArrayList<>();
    StringBuilder token = new StringBuilder();
    boolean inQuotes = false;
    boolean quoteClosed = false;
    for (char c : line.toCharArray()) {
      // Dropping CR and LF cleans the \r that splitting CRLF text on \n leaves at each line end.
      if (c == '\r' || c == '\n') {
        continue;
      } else if (c == '"') {
        inQuotes = !inQuotes;
        if (!inQuotes) {
          quoteClosed = true;
        } else if (quoteClosed) {
          // A quote reopened after a closing quote is kept as a literal quote
          token.append('"');
          quoteClosed = false;
        }
      } else if (c == ',') {
        if (inQuotes) {
          token.append(',');
        } else {
          result.add(token.toString());
          token.setLength(0);
          quoteClosed = false;
        }
      } else {
        token.append(c);
      }
    }
    // An empty last field is dropped, so "a,b," gives [a, b] and an empty line gives no tokens.
    if (token.length() > 0) {
      result.add(token.toString());
    }

    return result.toArray(new String[result.size()]);
  }


  public static void loadConsignmentFile(String customerId, String fileUrl,
      final Callback<java.util.ArrayList<ScanToListProduct>> completion) {
    URL url;
    try {
      url = new URL(fileUrl);
    } catch (MalformedURLException e) {
      completion.onFailure(new Exception("Problem loading base file", e));
      return;
      }

    CustomHttpRequest.get(url, new Callback<String>() {

      @Override
      public void onSuccess(String data) {
        String[] lines = data.split("\n");
        ArrayList<ScanToListProduct> results = new ArrayList<>(lines.length - 1);
        for (int i = 1; i < lines.length; i++) {  // Skip the header
          String line = lines[i];
          String[] tokens = parseCsvLine(line);
          // Columns are customer ID, name, quantity and an optional SKU; e.g. "C1, Widget, 5, W-9"
          // for C1 gives name Widget, quantity 5, SKU W-9, with a null category and an empty SKU
          // when the fourth column is missing.
          if (tokens.length >= 3 && tokens[0].trim().equals(customerId)) {
            results.add(new ScanToListProduct(tokens[1].trim(), null, tokens.length > 3
                ? tokens[3].trim() : "", tokens[2].trim()));
          }
        }
        // Having no rows for the customer is reported as a failure, not as an empty list.
        if (results.isEmpty()) {
          completion.onFailure(new Exception("A base (initial consignment) does not exist for this Customer ID, please contact Example Supply."));
        } else {
          completion.onSuccess(results);
        }
      }

      @Override
      public void onFailure(Throwable e) {
        completion.onFailure(new Exception("Problem loading base file", e));
      }
    });
  }

  public static void loadProductFile(String fileUrl,
      final Callback<java.util.ArrayList<ScanToListProduct>> completion) {
    URL url;
    try {
      url = new URL(fileUrl);
    } catch (MalformedURLException e) {
      completion.onFailure(new Exception("Problem loading product file", e));
      return;
    }
    CustomHttpRequest.get(url, new Callback<String>() {

      @Override
      public void onSuccess(String data) {
      String [] lines = data.split("\n");
      ArrayList<ScanToListProduct> results = new ArrayList<>(lines.length - 1);
      for (int i = 1; i < lines.length; i++) { // Skip the header
        String line = lines[i];
        String [] tokens = parseCsvLine(line);
        // Columns are name, category and SKU; any extra columns are ignored and quantity stays -1.
        if (tokens.length >= 3) {
          results.add(new ScanToListProduct(tokens[0].trim(), tokens[1].trim(),
              tokens[2].trim()));
          }
        }
      // Unlike the consignment loader, an empty list is still delivered through onSuccess.
      completion.onSuccess(results);
      }

      @Override
      public void onFailure(Throwable e) {
        completion.onFailure(new Exception("Problem loading product file", e));
      }
    });
  }
}
