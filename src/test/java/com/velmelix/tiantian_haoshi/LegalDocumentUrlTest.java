package com.velmelix.tiantian_haoshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.URI;

import org.junit.Test;

public class LegalDocumentUrlTest {
  @Test
  public void parseTakesOnlyTheDocumentOfItsKind() {
    assertEquals("https://legal.example.com/app/terms.html",
        LegalDocumentUrl.parse("https://legal.example.com/app/terms.html", "terms", false).toString());
    // Dot segments are resolved before the kind is checked, so app/../privacy.html becomes
    // /privacy.html and is accepted for privacy.
    assertEquals("/privacy.html",
        LegalDocumentUrl.parse("https://legal.example.com/app/../privacy.html", "privacy", false).getPath());
    assertEquals("http://127.0.0.1:8080/terms.html",
        LegalDocumentUrl.parse("http://127.0.0.1:8080/terms.html", "terms", true).toString());
    // Each row is a url and a kind. In order, the rows cover: http without the flag, no host, user
    // info, a query, a fragment, ports 0 and 70000, a path that climbs out of the named file, the
    // other document, the name only as a suffix, an unknown kind, a path of over 2048 characters,
    // a space in the host, and null.
    String[][] refused = {
      {"http://127.0.0.1:8080/terms.html", "terms"},
      {"http://legal.example.com/terms.html", "terms"},
      {"https:///terms.html", "terms"},
      {"https://user@legal.example.com/terms.html", "terms"},
      {"https://legal.example.com/terms.html?v=2", "terms"},
      {"https://legal.example.com/terms.html#top", "terms"},
      {"https://legal.example.com:0/terms.html", "terms"},
      {"https://legal.example.com:70000/terms.html", "terms"},
      {"https://legal.example.com/terms.html/../evil.html", "terms"},
      {"https://legal.example.com/privacy.html", "terms"},
      {"https://legal.example.com/myterms.html", "terms"},
      {"https://legal.example.com/terms.html", "cookies"},
      {"https://legal.example.com/" + "a/".repeat(1024) + "terms.html", "terms"},
      {"https://legal example.com/terms.html", "terms"},
      {null, "terms"},
    };
    // The url and the kind form the assertion message, so a failure names its row.
    for (String[] bad : refused) {
      assertThrows(bad[0] + " " + bad[1], IllegalArgumentException.class,
          () -> LegalDocumentUrl.parse(bad[0], bad[1], false));
    }
  }

  @Test
  public void sameDocumentComparesSchemeHostAndExactPath() {
    URI terms = URI.create("https://legal.example.com/app/terms.html");
    // Scheme and host compare without regard to case, and the fragment is ignored.
    assertTrue(LegalDocumentUrl.sameDocument(terms, "HTTPS://Legal.Example.com/app/terms.html#top"));
    // Path case, a query, user info, the scheme, the host, a non-http link, an unparsable string
    // and null all count as a different document.
    assertFalse(LegalDocumentUrl.sameDocument(terms, "https://legal.example.com/app/Terms.html"));
    assertFalse(LegalDocumentUrl.sameDocument(terms, "https://legal.example.com/app/terms.html?x=1"));
    assertFalse(LegalDocumentUrl.sameDocument(terms, "https://u@legal.example.com/app/terms.html"));
    assertFalse(LegalDocumentUrl.sameDocument(terms, "http://legal.example.com/app/terms.html"));
    assertFalse(LegalDocumentUrl.sameDocument(terms, "https://other.example.com/app/terms.html"));
    assertFalse(LegalDocumentUrl.sameDocument(terms, "mailto:legal@example.com"));
    assertFalse(LegalDocumentUrl.sameDocument(terms, "https://legal example.com/"));
    assertFalse(LegalDocumentUrl.sameDocument(terms, null));
  }
}
