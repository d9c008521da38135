<?xml version="1.0" encoding="UTF-8"?>
<!--
  Converts a legacy .tms project (TimeMap "Mapspace") into a .gts project. Used by FileOpenPlugin
  when a .tms is opened.

  The first Name is the title, the first StartT / EndT (in Domain) the displayed extent. Every
  LocalFilePath (in Dataset) becomes an hgis:layer and every MapspaceFile an hgis:project, in document
  order, with the path as hgis:resourceFileName. The .tmm / .tms names are kept: ProjectGts reads
  them through tmm2gtm.xsl and this style sheet. No hgis:time is written, so each layer takes its
  layer type and style from its dataset.

  Parameter BASE_PATH: absolute directory of the .tms. Relative paths are left as they are, since
  ProjectGts resolves them against that same directory.
-->
<xsl:stylesheet version="1.0"
		xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:hgis="http://www.h-gis.org/hgis"
		xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">

	<xsl:output method="xml" encoding="UTF-8" indent="yes"/>

	<xsl:param name="BASE_PATH"/>

	<xsl:template match="/">
		<hgis:gts version="1.1">
			<hgis:title><xsl:value-of select="normalize-space((//Name)[1])"/></hgis:title>
			<hgis:projection/>
			<hgis:coordinate/>
			<hgis:calendar>Gregorian</hgis:calendar>
			<hgis:displayedExtent>
				<hgis:westBoundLongitude/>
				<hgis:eastBoundLongitude/>
				<hgis:southBoundLatitude/>
				<hgis:northBoundLatitude/>
				<hgis:begin><xsl:value-of select="normalize-space((//StartT)[1])"/></hgis:begin>
				<hgis:end><xsl:value-of select="normalize-space((//EndT)[1])"/></hgis:end>
			</hgis:displayedExtent>
			<xsl:apply-templates select="//LocalFilePath | //MapspaceFile"/>
		</hgis:gts>
	</xsl:template>

	<xsl:template match="LocalFilePath">
		<hgis:layer>
			<hgis:resourceFileName><xsl:value-of select="normalize-space(.)"/></hgis:resourceFileName>
			<hgis:isVisible>true</hgis:isVisible>
		</hgis:layer>
	</xsl:template>

	<xsl:template match="MapspaceFile">
		<hgis:project>
			<hgis:resourceFileName><xsl:value-of select="normalize-space(.)"/></hgis:resourceFileName>
		</hgis:project>
	</xsl:template>

</xsl:stylesheet>
