/*
 * Describes a metadata field by name, type and value; new fields start required and unsaved.
 */
package domain

class TextMetadataField {
      public String name
      public TextMetadataType type
      public def value
      public Boolean required
      public Boolean saved

      public TextMetadataField() {
            required = true
            saved = false
      }
}
