-- Modelldatenbank wpengine_hsql (HSQL, Benutzer wpengine).
-- Database.ConnectionFactory legt die Datenbank beim ersten Öffnen von ModellData/wpengine_hsql
-- aus diesem Skript an, wenn wpengine_hsql.script/.properties noch fehlen (eine Anweisung endet
-- mit ";" am Zeilenende).

-- WET-Matrizen Niedersachsen (tasks/AssignWetTask "Niedersachsen (Standard)", Helpers/wet/nds/
-- WETList mit dem Präfix wet_nds_): je Wuchsbezirk wb und Standortzeile/-spalte die vorrangigen
-- und nachrangigen Waldentwicklungstypen. Die Matrizen werden nicht mitgeliefert; ohne Zeilen
-- erhält jeder Bestand WET 0.
CREATE TABLE wet_nds_alle_vorrang (wb INT, zeile INT, spalte INT, wet INT);
CREATE TABLE wet_nds_alle_nachrang (wb INT, zeile INT, spalte INT, wet INT);

-- Standardbehandlung (Simulation.treatment.std.StandardTreatment, SIM=std mit
-- STD_TREATMENT_COUNTY): je Land (county) und Waldbauregel (wbrule = metadata.std_wbrule,
-- 0 ohne Regel) die Einzelwerte einer Behandlung, wie sie eine Parameterdatei
-- (Simulation.SimulationParameters) enthält ...
CREATE TABLE std_treatment (county VARCHAR(50), wbrule INT, thinningtype INT, harvesttype INT, n_habitat INT, minderheitenschutz BOOLEAN, min_stocking DOUBLE, protected_dbh INT, rueckeg_abs DOUBLE, rueckeg_br DOUBLE, pflanzen BOOLEAN, rest_fl_durchforsten BOOLEAN, min_ba_et BOOLEAN);
-- ... und je Baumartengruppe (hba: 100 Eiche, 200 Buche, 300/400 sonstige Laubbäume, 500 Fichte,
-- 600 Douglasie, 700 Kiefer, 800 Lärche) die Werte der Gruppe (hba- und bagrp-Einträge).
CREATE TABLE std_treatment_group (county VARCHAR(50), wbrule INT, hba INT, target_d DOUBLE, thinning VARCHAR(20), crop_tree_number INT, h_max DOUBLE, h_min DOUBLE, t_max DOUBLE, t_min DOUBLE, thinning_intensity DOUBLE, degree_to_clear_overstory DOUBLE, clear_before_planting BOOLEAN, critical_crown_closure_planting DOUBLE, skidtrails_start DOUBLE, skidtrails_end DOUBLE, regeneration_rules VARCHAR(200));

-- Niedersachsen, ohne Waldbauregel: die Voreinstellungen von SimulationParameters
INSERT INTO std_treatment VALUES ('Niedersachsen', 0, 0, 0, 0, FALSE, 0.0, 9999, 20.0, 4.0, FALSE, TRUE, FALSE);
INSERT INTO std_treatment_group VALUES ('Niedersachsen', 0, 100, 70, '12.0', 60, 80, 30, 50, 15, 1.0, 0.5, FALSE, 0.6, 12, 30, '');
INSERT INTO std_treatment_group VALUES ('Niedersachsen', 0, 200, 65, '12.0', 80, 100, 40, 60, 20, 1.0, 0.5, FALSE, 0.6, 12, 30, '');
INSERT INTO std_treatment_group VALUES ('Niedersachsen', 0, 300, 60, '12.0', 80, 80, 30, 50, 15, 1.0, 0.5, FALSE, 0.6, 12, 30, '');
INSERT INTO std_treatment_group VALUES ('Niedersachsen', 0, 400, 45, '10.0', 100, 80, 30, 50, 15, 1.0, 0.5, FALSE, 0.6, 12, 30, '');
INSERT INTO std_treatment_group VALUES ('Niedersachsen', 0, 500, 45, '10.0', 200, 120, 40, 70, 25, 1.0, 0.5, FALSE, 0.6, 12, 30, '');
INSERT INTO std_treatment_group VALUES ('Niedersachsen', 0, 600, 60, '12.0', 120, 120, 40, 70, 25, 1.0, 0.5, FALSE, 0.6, 12, 30, '');
INSERT INTO std_treatment_group VALUES ('Niedersachsen', 0, 700, 45, '10.0', 200, 100, 30, 60, 20, 1.0, 0.5, FALSE, 0.6, 12, 30, '');
INSERT INTO std_treatment_group VALUES ('Niedersachsen', 0, 800, 55, '12.0', 120, 100, 30, 60, 20, 1.0, 0.5, FALSE, 0.6, 12, 30, '');
