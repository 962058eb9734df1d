package app.security.proofofwork;

public class ProofOfWorkHeader {
  //The proof of work header is in the format X:Y:Z(:S) such that
  //X is the version of the header
  //Y is the difficulty threshold
  //Z is the resource path
  //S is the solution and may be omitted
  public int version = 1;
  public int bits = 10;
  public String resource = "";
  public String extension = null;

  public ProofOfWorkHeader(int version, int bits, String resource, String extension) {
    this.version = version;
    this.bits = bits;
    this.resource = resource;
    this.extension = extension;
    // Rebuilt from the fields. For example, (1, 10, "/x", "ab") gives "1:10:/x:ab".
    this.raw = toString();
  }

  public ProofOfWorkHeader(String raw) {
    this.raw = raw;

    // A resource containing ':' is split too. Fewer than three fields, or a non-numeric version or
    // bits, throws an exception.
    String[] fields = raw.split(":");
    version = Integer.parseInt(fields[0]);
    bits = Integer.parseInt(fields[1]);
    resource = fields[2];
    try {
      // Fields after the fourth are ignored.
      extension = fields[3];
    } catch (IndexOutOfBoundsException e) {
      // The solution is optional
    }
  }

  public String raw;

  @Override
  public String toString() {
    return "" + version + ":" + bits + ":" + resource + (extension != null ? ":" + extension : "");
  }
}
