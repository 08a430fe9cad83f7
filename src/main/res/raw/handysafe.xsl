<?xml version="1.0" encoding="UTF-8"?>
<!-- HandySafe XML export (HandySafe/Folder/Card with Field and Note) to the wallet import format:
     one target per card, its folder's name as groupName; the export has no card ids, so folder and
     card name make the externalId that keeps a second import from doubling the cards. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

  <xsl:template match="/">
    <targets>
      <xsl:for-each select="//Folder/Card">
        <target>
          <name><xsl:value-of select="@name"/></name>
          <groupName><xsl:value-of select="../@name"/></groupName>
          <type>Others</type>
          <externalId><xsl:value-of select="concat('handysafe:', ../@name, '/', @name)"/></externalId>
          <xsl:for-each select="Field">
            <field name="{@name}">
              <xsl:if test="@name='Password' or @name='PIN'"><xsl:attribute name="type">P</xsl:attribute></xsl:if>
              <xsl:value-of select="."/>
            </field>
          </xsl:for-each>
          <xsl:if test="Note">
            <field name="Notes" type="T"><xsl:value-of select="Note"/></field>
          </xsl:if>
        </target>
      </xsl:for-each>
    </targets>
  </xsl:template>
</xsl:stylesheet>
