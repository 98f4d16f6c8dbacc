package com.google.gdata.model.gd;

import com.google.gdata.model.AttributeKey;
import com.google.gdata.model.Element;
import com.google.gdata.model.ElementCreator;
import com.google.gdata.model.ElementKey;
import com.google.gdata.model.MetadataRegistry;
import com.google.gdata.model.QName;
import com.google.gdata.util.Namespaces;

/**
 * This element describes a subset of a feed that should be populated
 * when the feed is downloaded.  <p> Here is an example of a {@code Partial}
 * defined using the {@link Element} API.
 *
 *
 * <pre> Partial partial = new Partial(); </pre>
 *
 *
 */
public class Partial extends Element{

  /**
   * Metadata describing the element.
   */
  public final static ElementKey<Void, Partial> KEY = ElementKey.of(
      new QName(Namespaces.gNs, "partial"), Void.class, Partial.class);

  /**
   * A string describing which fields to return in the requested feed.
   */
  public static final AttributeKey<String> FIELDS =
    AttributeKey.of(new QName(null, "fields"), String.class);

  /**
   * Registers the associated metadata in the respository.
   *
   * @param registry the metadata registry to update
   */
  public static void registerMetadata(MetadataRegistry registry) {
    // Register this type only if it does not exist
    if (!registry.isRegistered(KEY)) {
      // Repeated calls keep the first registration, because the builder is only requested when KEY
      // is not registered yet.
      ElementCreator builder = registry.build(KEY);
      builder.addAttribute(FIELDS);
    }
  }

  /**
   * Default constructor.
   *
   */
  public Partial() {
    // Instances made this way always use KEY; subclasses pass their own key through the protected
    // constructors.
    super(KEY);
  }

  /**
   * Type-specific constructor that allows subclasses to declare a
   * different bound-type.
   *
   * @param key element key used for this instance
   */
  protected Partial(ElementKey<?, ? extends Partial> key) {
    super(key);
  }

  /**
   * Copy constructor that allows subclasses to create an instance
   * from metadata extracted from a different element.
   *
   * @param key element key used to extract metadata for this
   *        instance
   * @param source source element of the metadata
   */
   protected Partial(ElementKey<?, ? extends Partial> key, Element source) {
    super(key, source);
  }

  /**
   * Returns a read-only version of this element instance.  Any attempt to
   * change the state of the instance or any of it's children will result
   * in a {@link RuntimeException}.
   *
   * @return read-only version of this element instance
   */
  @Override
  public Partial lock() {
    // Narrows the return type so callers keep a Partial without casting.
    return (Partial) super.lock();
  }

  /**
   * Returns the value of the {@code fields} attribute.
   * See {@link #FIELDS} for more information on this
   * attribute.
   * @return The value or {@code null} if not defined.
   */
  public String getFields() {
    return super.getAttributeValue(FIELDS);
  }

  /**
   * Assigns a value to the {@code fields} attribute.
   * See {@link #FIELDS} for more information on this
   * attribute.
   * @return This element instance for chaining support.
   */
  public Partial setFields(String value) {
    super.setAttributeValue(FIELDS, value);
    return this;
  }

  /**
   * Returns whether the {@code fields} attribute is present.
   * See {@link #FIELDS} for more information on this
   * attribute.
   * @return Whether the attribute is present.
   */
  public boolean hasFields() {
    return super.hasAttribute(FIELDS);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!sameClassAs(o)) {
      return false;
    }

    Partial other = (Partial) o;
    // Only the fields value takes part in equality; other attributes and child elements are not
    // compared.
    return eq(getFields(), other.getFields());
  }

  @Override
  public int hashCode() {
    // Starting from the class hash keeps this consistent with equals, which also requires the same
    // class. With class hash h and fields f, the result is h * 37 + f.hashCode(), or just h when
    // fields is absent.
    int result = getClass().hashCode();

    if (getFields() != null) {
      result = result * 37 + getFields().hashCode();
    }

    return result;
  }
}
